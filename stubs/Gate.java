/*
 * Stand-in for the PHP gate that the MIDlet reads pages through (Game.loadPage), for this machine,
 * which has no such server and no web. Start: java stubs/Gate.java PORT FOLDER
 *
 * GET /base.php?TARGET fetches the URL-decoded TARGET over HTTP and answers a text/plain page as
 * plain windows-1251 text, an HTML page in the structured reply that loadPage reads, and a page
 * that can't be fetched with an HTTP error status. Any other path serves the file under FOLDER,
 * standing in for the web.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Gate {
    static final Charset CP1251 = Charset.forName("windows-1251");
    static final Pattern TOKEN = Pattern.compile("<(/?)(\\w+)([^>]*)>|[^<]+|<");
    static final Pattern ATTR = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#\\d+|\\w+);");
    static final Pattern LINE_TAG = Pattern.compile("br|p|div|li|h[1-6]|tr");

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
    }

    public static HttpServer start(int port, final String folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    if (ex.getRequestURI().getPath().equals("/base.php")) gate(ex);
                    else serveFile(ex, folder);
                } catch (IOException e) {
                    reply(ex, 502, "text/plain", e.toString().getBytes(CP1251));
                }
            }
        });
        // The gate fetches pages from this same server, so requests are handled in parallel.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static void serveFile(HttpExchange ex, String folder) throws IOException {
        String path = ex.getRequestURI().getPath();
        File file = new File(folder, path);
        if (!file.isFile()) {
            reply(ex, 404, "text/plain", "not found".getBytes(CP1251));
            return;
        }
        String type = path.matches(".*\\.html?") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
        reply(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    static void gate(HttpExchange ex) throws IOException {
        String target = URLDecoder.decode(ex.getRequestURI().getRawQuery(), "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(target.replace(" ", "%20")).openConnection();
        String type = c.getContentType() == null ? "text/plain" : c.getContentType().toLowerCase();
        InputStream in = c.getInputStream();
        byte[] body = in.readAllBytes();
        in.close();
        int cs = type.indexOf("charset=");
        String page = new String(body, cs < 0 ? "UTF-8" : type.substring(cs + 8).trim());
        if (type.contains("html")) reply(ex, 200, "application/octet-stream", structured(page));
        else reply(ex, 200, "text/plain; charset=windows-1251", page.replace("\r\n", "\n").getBytes(CP1251));
    }

    static class Link {
        int start, length;
        String url;
    }

    static class Doc {
        String title;
        StringBuilder text = new StringBuilder();
        List<Link> links = new ArrayList<Link>();
    }

    /** Turns HTML into the reply loadPage reads after its first byte 17. */
    static byte[] structured(String html) {
        html = html.replaceAll("(?is)<!--.*?-->|<![^>]*>|<script.*?</script>|<style.*?</style>", "");
        Matcher t = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
        String head = "";
        if (t.find()) {
            head = "- " + decode(t.group(1)).replaceAll("\\s+", " ").trim() + " -\n";
            html = html.substring(0, t.start()) + html.substring(t.end());
        }

        Map<String, String> params = new LinkedHashMap<String, String>();
        List<Doc> pages = new ArrayList<Doc>();
        Doc page = newPage(pages, "main", head);
        Link link = null, submit = null;
        String action = null;
        StringBuilder query = new StringBuilder();

        Matcher m = TOKEN.matcher(html);
        while (m.find()) {
            String tag = m.group(2) == null ? null : m.group(2).toLowerCase();
            StringBuilder text = page.text;
            if (tag == null) {
                String s = decode(m.group()).replaceAll("\\s+", " ");
                if (s.startsWith(" ") && (text.length() == 0 || Character.isWhitespace(text.charAt(text.length() - 1))))
                    s = s.substring(1);
                text.append(s);
                continue;
            }
            Map<String, String> a = attributes(m.group(3));
            boolean close = m.group(1).length() > 0;
            if (LINE_TAG.matcher(tag).matches()) {
                if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') text.append('\n');
            } else if (tag.equals("a") && !close && a.containsKey("name")) {
                if (pages.size() == 1 && page.text.toString().trim().equals(head.trim()) && page.links.isEmpty())
                    pages.clear();
                page = newPage(pages, a.get("name"), head);
            } else if (tag.equals("a") && !close && a.containsKey("href")) {
                link = addLink(page, a.get("href"), "");
            } else if (tag.equals("a") && close && link != null) {
                link.length = text.length() - link.start;
                link = null;
            } else if (tag.equals("form")) {
                fillSubmit(submit, action, query);
                submit = null;
                action = close ? null : a.containsKey("action") ? a.get("action") : "";
                query.setLength(0);
            } else if (tag.equals("input") && "submit".equalsIgnoreCase(a.get("type"))) {
                submit = addLink(page, "", a.containsKey("value") ? a.get("value") : "Submit");
            } else if (tag.equals("input") && a.containsKey("name")) {
                String n = a.get("name"), v = a.containsKey("value") ? a.get("value") : "";
                params.put(n, v);
                addLink(page, "%" + n, v.length() > 0 ? v : n);
                if (action != null) query.append(query.length() > 0 ? "&" : "").append(n).append("=$(").append(n).append(")");
            }
        }
        fillSubmit(submit, action, query);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(17);
        out.write(Math.min(params.size(), 255));
        int written = 0;
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (written++ == 255) break;
            bytes(out, e.getKey());
            bytes(out, e.getValue());
        }
        out.write(Math.min(pages.size(), 255));
        for (int i = 0; i < Math.min(pages.size(), 255); i++) {
            Doc p = pages.get(i);
            String text = p.text.length() > Short.MAX_VALUE ? p.text.substring(0, Short.MAX_VALUE) : p.text.toString();
            List<Link> links = new ArrayList<Link>();
            for (Link l : p.links)
                if (l.length > 0 && l.start + l.length <= text.length() && links.size() < 255) links.add(l);
            out.write(links.size());
            for (Link l : links) {
                out.write(l.start >> 8);
                out.write(l.start);
                out.write(Math.min(l.length, 255));
                bytes(out, l.url);
            }
            bytes(out, p.title);
            out.write(text.length() >> 8);
            out.write(text.length());
            out.write(text.getBytes(CP1251), 0, text.length());
        }
        return out.toByteArray();
    }

    static Doc newPage(List<Doc> pages, String title, String head) {
        Doc page = new Doc();
        page.title = title;
        page.text.append(head);
        pages.add(page);
        return page;
    }

    /** Starts a link at the end of the page's text; a non-empty label is its whole text. */
    static Link addLink(Doc page, String url, String label) {
        Link l = new Link();
        l.url = url;
        l.start = page.text.length();
        page.text.append(label);
        l.length = label.length();
        page.links.add(l);
        return l;
    }

    static void fillSubmit(Link submit, String action, StringBuilder query) {
        if (submit != null && action != null)
            submit.url = query.length() == 0 ? action : action + (action.contains("?") ? "&" : "?") + query;
    }

    /** A single-byte length, then the string in windows-1251, cut to 255 characters. */
    static void bytes(ByteArrayOutputStream out, String s) {
        if (s.length() > 255) s = s.substring(0, 255);
        out.write(s.length());
        out.write(s.getBytes(CP1251), 0, s.length());
    }

    static Map<String, String> attributes(String s) {
        Map<String, String> a = new HashMap<String, String>();
        Matcher m = ATTR.matcher(s);
        while (m.find()) {
            String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            a.put(m.group(1).toLowerCase(), decode(v));
        }
        return a;
    }

    static String decode(String s) {
        Matcher m = ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1), r;
            if (e.startsWith("#x")) r = String.valueOf((char) Integer.parseInt(e.substring(2), 16));
            else if (e.startsWith("#")) r = String.valueOf((char) Integer.parseInt(e.substring(1)));
            else if (e.equals("amp")) r = "&";
            else if (e.equals("lt")) r = "<";
            else if (e.equals("gt")) r = ">";
            else if (e.equals("quot")) r = "\"";
            else if (e.equals("apos")) r = "'";
            else if (e.equals("nbsp")) r = " ";
            else r = m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
