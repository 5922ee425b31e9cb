/*
 * BookSite — a small local book site, standing in for the web sites that book sources point at
 * (real ones can't be reached here). Plain JDK HTTP server bound to 127.0.0.1, serving:
 *
 *   /search?q=KEYWORD   search page: books whose title, author or kind contains the keyword
 *   /book/ID            book page: title, author, kind, intro, latest chapter, link to the contents
 *   /toc/ID             table of contents
 *   /chapter/ID/N       chapter N (1-based)
 *   /source.json        the book source (stubs/booksource.json) with {{host}} set to 127.0.0.1:PORT
 *
 * Books are the text files in stubs/books/ (header lines "书名：/作者：/分类：/简介：", then chapters
 * each starting with a "# title" line). Start it with
 *
 *   java stubs/BookSite.java [port]        (default port 8765; -Dbooksite.dir=DIR for another stubs dir)
 *
 * and import http://127.0.0.1:PORT/source.json in the app. Tests start it in-process with
 * BookSite.start(0, Path.of("stubs")) and read the port from the returned server.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Reads every .txt book under the books folder into a map sorted by file name minus ".txt", then
 * serves all requests through one handler that picks a page by the first path segment and looks
 * the book up by the second. Before the first "# " line, only lines with a full-width colon count,
 * as header fields; after it, every non-blank line is a paragraph of the latest chapter, colon or
 * not. Page text passes through esc, and a blank search keyword matches no book. Unknown paths,
 * unknown ids and chapter numbers outside 1 to the chapter count all get the 404 page.
 */
public class BookSite {

    record Chapter(String title, List<String> paragraphs) {}

    record Book(String id, String title, String author, String kind, String intro, List<Chapter> chapters) {}

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = start(port, Path.of(System.getProperty("booksite.dir", "stubs")));
        System.out.println("BookSite: http://127.0.0.1:" + server.getAddress().getPort() + "/source.json");
    }

    /** Starts the site on 127.0.0.1:port (0 = any free port); stop it with server.stop(0). */
    public static HttpServer start(int port, Path dir) throws IOException {
        Map<String, Book> books = load(dir.resolve("books"));
        String sourceTemplate = Files.readString(dir.resolve("booksource.json"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex, books, sourceTemplate);
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    static Map<String, Book> load(Path dir) throws IOException {
        Map<String, Book> books = new TreeMap<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".txt")).sorted().toList()) {
                String id = f.getFileName().toString().replace(".txt", "");
                Map<String, String> head = new TreeMap<>();
                List<Chapter> chapters = new ArrayList<>();
                for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                    line = line.strip();
                    if (line.startsWith("# ")) chapters.add(new Chapter(line.substring(2).strip(), new ArrayList<>()));
                    else if (!line.isEmpty() && !chapters.isEmpty()) chapters.get(chapters.size() - 1).paragraphs().add(line);
                    else if (line.contains("：")) head.put(line.substring(0, line.indexOf('：')), line.substring(line.indexOf('：') + 1));
                }
                books.put(id, new Book(id, head.getOrDefault("书名", id), head.getOrDefault("作者", ""),
                        head.getOrDefault("分类", ""), head.getOrDefault("简介", ""), chapters));
            }
        }
        return books;
    }

    static void handle(HttpExchange ex, Map<String, Book> books, String sourceTemplate) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] seg = path.substring(1).split("/");
        Book book = seg.length > 1 ? books.get(seg[1]) : null;
        if (path.equals("/source.json")) {
            String host = "127.0.0.1:" + ex.getLocalAddress().getPort();
            send(ex, 200, "application/json", sourceTemplate.replace("{{host}}", host));
        } else if (path.equals("/search")) {
            send(ex, 200, "text/html", search(books, query(ex.getRequestURI().getRawQuery(), "q")));
        } else if (seg[0].equals("book") && book != null) {
            send(ex, 200, "text/html", bookPage(book));
        } else if (seg[0].equals("toc") && book != null) {
            send(ex, 200, "text/html", tocPage(book));
        } else if (seg[0].equals("chapter") && book != null && seg.length > 2 && seg[2].matches("\\d+")
                && Integer.parseInt(seg[2]) >= 1 && Integer.parseInt(seg[2]) <= book.chapters().size()) {
            send(ex, 200, "text/html", chapterPage(book, Integer.parseInt(seg[2])));
        } else {
            send(ex, 404, "text/html", page("404", "<p>没有这个页面</p>"));
        }
    }

    static String query(String raw, String name) {
        if (raw == null) return "";
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(name)) return URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    static String search(Map<String, Book> books, String keyword) {
        String kw = keyword.strip().toLowerCase();
        StringBuilder sb = new StringBuilder("<form action=\"/search\"><input name=\"q\" value=\"" + esc(keyword)
                + "\"><button>搜索</button></form>\n<ul class=\"result\">\n");
        for (Book b : books.values()) {
            boolean hit = !kw.isEmpty() && (b.title() + "\n" + b.author() + "\n" + b.kind()).toLowerCase().contains(kw);
            if (!hit) continue;
            sb.append("<li class=\"book\"><a class=\"name\" href=\"/book/").append(b.id()).append("\">").append(esc(b.title()))
              .append("</a> <span class=\"author\">").append(esc(b.author()))
              .append("</span> <span class=\"kind\">").append(esc(b.kind()))
              .append("</span> <span class=\"latest\">").append(esc(latest(b)))
              .append("</span><p class=\"intro\">").append(esc(b.intro())).append("</p></li>\n");
        }
        return page("搜索：" + keyword, sb.append("</ul>").toString());
    }

    static String bookPage(Book b) {
        return page(b.title(), "<h1 id=\"name\">" + esc(b.title()) + "</h1>\n"
                + "<p>作者：<span id=\"author\">" + esc(b.author()) + "</span> 分类：<span id=\"kind\">" + esc(b.kind()) + "</span></p>\n"
                + "<p id=\"intro\">" + esc(b.intro()) + "</p>\n"
                + "<p>最新：<span id=\"latest\">" + esc(latest(b)) + "</span></p>\n"
                + "<a id=\"toc\" href=\"/toc/" + b.id() + "\">目录</a>");
    }

    static String tocPage(Book b) {
        StringBuilder sb = new StringBuilder("<h1>" + esc(b.title()) + " 目录</h1>\n<ul id=\"list\">\n");
        for (int i = 0; i < b.chapters().size(); i++) {
            sb.append("<li><a href=\"/chapter/").append(b.id()).append('/').append(i + 1).append("\">")
              .append(esc(b.chapters().get(i).title())).append("</a></li>\n");
        }
        return page(b.title(), sb.append("</ul>").toString());
    }

    static String chapterPage(Book b, int n) {
        Chapter c = b.chapters().get(n - 1);
        StringBuilder sb = new StringBuilder("<h1>" + esc(c.title()) + "</h1>\n<div id=\"content\">\n");
        for (String p : c.paragraphs()) sb.append("<p>").append(esc(p)).append("</p>\n");
        sb.append("</div>\n");
        if (n < b.chapters().size()) sb.append("<a href=\"/chapter/").append(b.id()).append('/').append(n + 1).append("\">下一章</a>");
        return page(c.title(), sb.toString());
    }

    static String latest(Book b) {
        return b.chapters().isEmpty() ? "" : b.chapters().get(b.chapters().size() - 1).title();
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>\n<body>\n"
                + body + "\n</body></html>\n";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
