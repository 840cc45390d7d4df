// Replacement for a SharePoint 2010/2013 server, which can't be had here. It serves a folder the
// caller names as a site, over the SOAP services and file URLs that SharePointProviderFactory uses.
// - The folder is the top site http://127.0.0.1:<port>/sites/Home (the provider's Uri); as on
//   SharePoint, the site path matches in any case.
// - Each folder in a site folder is a document library (BaseType 1) titled by its name; the files
//   and folders in it are the library's documents and folders.
// - Sub-sites: a site folder's "_webs" folder holds one folder per sub-site, itself a site folder
//   laid out the same way (and so on down); sub-site <name> has the URL <site>/<name>. "_webs" is
//   no library.
// - POST <site>/_vti_bin/Lists.asmx, SOAPAction GetListCollection: the site's libraries, each with
//   WebFullUrl relative to the top site ("/" for it, "/<name>" for a sub-site), as the factory
//   appends it to the Uri. GetListItems: the rows of the library that listName names (title or
//   ID), or, when QueryOptions names a Folder (an absolute URL), the rows of that folder; the
//   factory sends its parent item's id as listName then, so listName is not checked there. Rows
//   carry ows_FileLeafRef, ows_UniqueId, ows_FSObjType (1 a folder), ows_File_x0020_Size (files)
//   and ows_FileRef (server-relative, no leading slash), each as "<row id>;#<value>".
// - POST <site>/_vti_bin/Webs.asmx, SOAPAction GetWebCollection: the site's sub-sites, absolute Urls.
// - GET <site>/<library>/<path>: the file's bytes. Repeated slashes in a path count as one.
// - Every request needs HTTP Basic credentials of the given user (a "DOMAIN\name" user, compared without
//   regard to case) and password; others get 401.
// Start it on its own with `java -cp stubs/target/classes com.galdetro.stubs.sharepoint.SharePointServer
// <folder> <port> [user password]` (user DOMAIN\alice and password "password" by default), or call
// start(folder, port, user, password) from a test (port 0 takes a free port).
package com.galdetro.stubs.sharepoint;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

public class SharePointServer {

    static final String SITE = "/sites/Home";
    static final String SOAP_NS = "http://schemas.microsoft.com/sharepoint/soap/";

    final File root;
    final String user;
    final String password;

    SharePointServer(File root, String user, String password) {
        this.root = root.getAbsoluteFile();
        this.user = user;
        this.password = password;
    }

    public static HttpServer start(File folder, int port, String user, String password) throws IOException {
        SharePointServer sharePoint = new SharePointServer(folder, user, password);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                sharePoint.handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]),
                args.length > 2 ? args[2] : "DOMAIN\\alice", args.length > 3 ? args[3] : "password");
        System.out.println("SharePoint site on http://127.0.0.1:" + server.getAddress().getPort() + SITE);
    }

    /** A site found from a URL path: its folder, its server-relative path and the path's rest. */
    static class Site {
        File dir;
        String path = SITE;
        String webFullUrl = "/";
        List<String> rest = new ArrayList<>();
    }

    void handle(HttpExchange exchange) throws Exception {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!signedIn(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"SharePoint\"");
            reply(exchange, 401, "text/plain", "401 UNAUTHORIZED".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Site site = findSite(exchange.getRequestURI().getPath());
        if (site == null) {
            reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (site.rest.size() == 2 && site.rest.get(0).equalsIgnoreCase("_vti_bin") && exchange.getRequestMethod().equals("POST")) {
            String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
            action = action.substring(action.lastIndexOf('/') + 1);
            Document request = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
            String result;
            if (site.rest.get(1).equalsIgnoreCase("Lists.asmx") && action.equals("GetListCollection")) {
                result = "<Lists>" + lists(site) + "</Lists>";
            } else if (site.rest.get(1).equalsIgnoreCase("Lists.asmx") && action.equals("GetListItems")) {
                File dir = folderOf(site, text(request, "listName"), text(request, "Folder"));
                if (dir == null) {
                    reply(exchange, 500, "text/xml", soap("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>List does not exist.</faultstring></soap:Fault>"));
                    return;
                }
                result = "<listitems xmlns:s=\"uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882\" xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\">"
                        + rows(dir) + "</listitems>";
            } else if (site.rest.get(1).equalsIgnoreCase("Webs.asmx") && action.equals("GetWebCollection")) {
                result = "<Webs>" + webs(site, host) + "</Webs>";
            } else {
                reply(exchange, 500, "text/xml", soap("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown operation " + escape(action) + "</faultstring></soap:Fault>"));
                return;
            }
            reply(exchange, 200, "text/xml; charset=utf-8", soap("<" + action + "Response xmlns=\"" + SOAP_NS + "\"><" + action + "Result>"
                    + result + "</" + action + "Result></" + action + "Response>"));
            return;
        }
        File file = site.rest.isEmpty() || site.rest.get(0).equals("_webs") ? null : new File(site.dir, String.join("/", site.rest));
        if (!exchange.getRequestMethod().equals("GET") || file == null || !file.isFile()) {
            reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    boolean signedIn(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon > 0 && pair.substring(0, colon).equalsIgnoreCase(user) && pair.substring(colon + 1).equals(password);
    }

    /** Walks a decoded URL path: the top site, then sub-sites while a segment names one. */
    Site findSite(String urlPath) {
        List<String> segments = new ArrayList<>();
        for (String segment : urlPath.split("/")) {
            if (segment.equals(".") || segment.equals("..")) {
                return null;
            }
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        if (segments.size() < 2 || !("/" + segments.get(0) + "/" + segments.get(1)).equalsIgnoreCase(SITE)) {
            return null;
        }
        Site site = new Site();
        site.dir = root;
        int i = 2;
        while (i < segments.size() && new File(site.dir, "_webs/" + segments.get(i)).isDirectory()) {
            site.dir = new File(site.dir, "_webs/" + segments.get(i));
            site.path += "/" + segments.get(i);
            site.webFullUrl = site.path.substring(SITE.length());
            i++;
        }
        site.rest = segments.subList(i, segments.size());
        return site;
    }

    String lists(Site site) {
        StringBuilder xml = new StringBuilder();
        for (File library : children(site.dir)) {
            if (library.isDirectory() && !library.getName().equals("_webs")) {
                String path = site.path + "/" + library.getName();
                xml.append("<List Title=\"").append(escape(library.getName()))
                        .append("\" ID=\"").append(id(path))
                        .append("\" BaseType=\"1\" ServerTemplate=\"101\" Hidden=\"False\" DefaultViewUrl=\"").append(escape(path + "/Forms/AllItems.aspx"))
                        .append("\" RootFolder=\"\" WebFullUrl=\"").append(escape(site.webFullUrl))
                        .append("\" ItemCount=\"").append(children(library).size()).append("\" />");
            }
        }
        return xml.toString();
    }

    String webs(Site site, String host) {
        StringBuilder xml = new StringBuilder();
        for (File web : children(new File(site.dir, "_webs"))) {
            if (web.isDirectory()) {
                xml.append("<Web Title=\"").append(escape(web.getName()))
                        .append("\" Url=\"").append(escape(host + site.path + "/" + web.getName())).append("\" />");
            }
        }
        return xml.toString();
    }

    /** The folder a GetListItems call asks for: QueryOptions' Folder if given, else the list. */
    File folderOf(Site site, String listName, String folder) throws Exception {
        if (folder != null && !folder.trim().isEmpty()) {
            String path = URLDecoder.decode(folder.trim().replace("+", "%2B"), "UTF-8");
            if (path.contains("://")) {
                path = path.substring(path.indexOf('/', path.indexOf("://") + 3));
            }
            Site folderSite = findSite(path);
            if (folderSite == null || folderSite.rest.isEmpty() || folderSite.rest.get(0).equals("_webs")) {
                return null;
            }
            File dir = new File(folderSite.dir, String.join("/", folderSite.rest));
            return dir.isDirectory() ? dir : null;
        }
        for (File library : children(site.dir)) {
            if (library.isDirectory() && !library.getName().equals("_webs")
                    && (library.getName().equalsIgnoreCase(listName) || id(site.path + "/" + library.getName()).equalsIgnoreCase(listName))) {
                return library;
            }
        }
        return null;
    }

    String rows(File dir) {
        StringBuilder xml = new StringBuilder();
        List<File> entries = children(dir);
        xml.append("<rs:data ItemCount=\"").append(entries.size()).append("\">");
        int rowId = 0;
        for (File entry : entries) {
            rowId++;
            String fileRef = serverPath(entry).substring(1);
            xml.append("<z:row ows_ID=\"").append(rowId)
                    .append("\" ows_FileLeafRef=\"").append(rowId).append(";#").append(escape(entry.getName()))
                    .append("\" ows_UniqueId=\"").append(rowId).append(";#").append(id("/" + fileRef))
                    .append("\" ows_FSObjType=\"").append(rowId).append(";#").append(entry.isDirectory() ? "1" : "0");
            if (entry.isFile()) {
                xml.append("\" ows_File_x0020_Size=\"").append(rowId).append(";#").append(entry.length());
            }
            xml.append("\" ows_FileRef=\"").append(rowId).append(";#").append(escape(fileRef)).append("\" />");
        }
        return xml.append("</rs:data>").toString();
    }

    /** The server-relative URL path of a file under the top folder ("_webs/x" becomes "x"). */
    String serverPath(File file) {
        String relative = root.toURI().relativize(file.toURI()).getPath();
        return (SITE + "/" + relative).replace("/_webs/", "/").replaceAll("/$", "");
    }

    static List<File> children(File dir) {
        File[] files = dir.listFiles();
        List<File> list = new ArrayList<>(files == null ? new ArrayList<>() : Arrays.asList(files));
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    static String id(String serverPath) {
        return "{" + UUID.nameUUIDFromBytes(serverPath.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString().toUpperCase() + "}";
    }

    static String text(Document request, String localName) {
        NodeList nodes = request.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    static byte[] soap(String body) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
