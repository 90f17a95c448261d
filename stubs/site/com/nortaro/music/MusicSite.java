package com.nortaro.music;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the music site that the app searches: an HTTP server on this machine, port 80.
 * GET /s/f/TERM lists each song of a small catalog whose title holds every word of TERM,
 * ignoring case, in the site's markup; 404 when none matches. It answers one search at a time,
 * under the class's lock.
 */
public class MusicSite {
    private static final String[][] CATALOG = {
            {"http://mp3site.biz/mp3/1.mp3", "Top 2016 Summer Hits", "3:45"},
            {"http://mp3site.biz/mp3/2.mp3", "AC/DC Top 2016 Cover", "4:12"},
            {"", "Top 2016 Live Session", "5:03"},
            {"http://mp3site.biz/mp3/4.mp3", "Rainy Day Remix", "2:58"},
    };
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(80), 0);
            server.createContext("/s/f/", MusicSite::search);
            server.start();
        }
    }

    private static synchronized void search(HttpExchange exchange) throws IOException {
        String[] words = exchange.getRequestURI().getPath().substring(5).toLowerCase().split("\\s+");
        StringBuilder page = new StringBuilder();
        for (String[] song : CATALOG) {
            boolean matches = true;
            for (String word : words) {
                matches &= song[1].toLowerCase().contains(word);
            }
            if (matches) {
                page.append("<li data-sound-url=\"").append(song[0]).append("\"><b class=\"cplayer-data-sound-title\">")
                        .append(song[1]).append("</b><em class=\"cplayer-data-sound-time\">").append(song[2]).append("</em></li>");
            }
        }
        byte[] body = ("<ul>" + page + "</ul>").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(page.length() > 0 ? 200 : 404, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
