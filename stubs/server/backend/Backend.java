// Stand-in for the app's servers, which can't be had here: one JDK-only HTTP server that answers
// the group service (the *.php paths, on every host name the app uses), the licence text (/EULA.txt)
// and the cell-location service (/glm/mmap, binary), keeping groups, members, positions, votes and
// markers in memory. The app reaches it through the JVM's proxy setting (http.proxyHost, http.proxyPort).
// Run alone from the project root: java stubs/server/backend/Backend.java PORT
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class Backend {
    static final Path FILES = Path.of("stubs/server");

    static class Group {
        String id, name, task, owner, date;
        String[] voteIds = new String[3], voteTexts = new String[3];
        int[] nb = new int[3];
        Set<String> voters = new HashSet<>();
        List<Map<String, Object>> markers = new ArrayList<>();
    }

    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, String> joined = new HashMap<>();          // imei -> id_group
    final Map<String, String[]> positions = new HashMap<>();     // imei -> lat, lng
    int lastId;

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new Backend()::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("backend stand-in on port " + start(Integer.parseInt(args[0])).getAddress().getPort());
    }

    void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] answer = null;
        try {
            if (path.equals("/glm/mmap"))
                answer = locate(body);
            else if (path.equals("/EULA.txt"))
                answer = Files.readAllBytes(FILES.resolve("EULA.txt"));
            else {
                Map<String, String> p = params(uri.getRawQuery());
                p.putAll(params(new String(body, StandardCharsets.UTF_8)));
                String text = group(path.substring(path.lastIndexOf('/') + 1), p);
                if (text != null)
                    answer = text.getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) { // an unknown group or vote
            answer = null;
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }

    String group(String name, Map<String, String> p) {
        String imei = p.get("imei");
        Group g = groups.get(p.containsKey("id") ? p.get("id") : p.get("id_group"));
        switch (name) {
        case "getIdGroup.php":
            for (Group o : groups.values())
                if (o.owner.equals(imei))
                    return json(List.of(Map.of("type", "owner", "id_group", o.id)));
            if (joined.containsKey(imei))
                return json(List.of(Map.of("type", "joined", "id_group", joined.get(imei))));
            return json(List.of(Map.of("type", "false", "id_group", "")));
        case "recordLocation.php":
        case "setGPS.php":
            positions.put(imei, new String[] {p.get("lat"), p.get("lng")});
            return "true";
        case "setNewGroup.php":
            g = new Group();
            g.id = Integer.toString(++lastId);
            g.name = p.get("group_name");
            g.task = p.get("task");
            g.owner = p.get("group_owner");
            g.date = LocalDate.now().toString();
            for (int i = 0; i < 3; i++) {
                g.voteIds[i] = Integer.toString(++lastId);
                g.voteTexts[i] = p.get("vote" + (i + 1));
            }
            groups.put(g.id, g);
            return "true";
        case "getGroups.php":
            return json(groups.values().stream()
                    .map(o -> Map.of("id_group", o.id, "group_name", o.name, "group_task", o.task))
                    .collect(Collectors.toList()));
        case "joinGroup.php":
            joined.put(imei, g.id);
            return "true";
        case "unjoinGroup.php":
            joined.remove(imei);
            return "true";
        case "deleteGroup.php":
            groups.remove(g.id);
            joined.values().removeIf(g.id::equals);
            return "true";
        case "getInfos.php":
            List<Object> votes = new ArrayList<>();
            for (int i = 0; i < 3; i++)
                votes.add(Map.of("text", g.voteTexts[i], "id_vote", g.voteIds[i], "nb", "" + g.nb[i]));
            return json(List.of(Map.of("name", g.name, "task", g.task, "already_voted", g.voters.contains(imei) ? "1" : "0",
                    "count", "" + members(g).size(), "date", g.date, "waypoints", "" + g.markers.size(), "votes", votes)));
        case "vote.php":
            for (Group o : groups.values())
                for (int i = 0; i < 3; i++)
                    if (o.voteIds[i].equals(p.get("id_vote")) && o.voters.add(imei)) {
                        o.nb[i]++;
                        return "true";
                    }
            return "false";
        case "getInfosGroup.php":
            return json(List.of(Map.of("group_name", g.name, "group_task", g.task,
                    "vote1", g.voteTexts[0], "id_vote1", g.voteIds[0], "vote2", g.voteTexts[1], "id_vote2", g.voteIds[1],
                    "vote3", g.voteTexts[2], "id_vote3", g.voteIds[2])));
        case "modifyGroup.php":
            g.name = p.get("name");
            g.task = p.get("task");
            for (int i = 0; i < 3; i++)
                if (g.voteIds[i].equals(p.get("id_vote" + (i + 1))))
                    g.voteTexts[i] = p.get("vote" + (i + 1));
            return "true";
        case "getGPS.php":
            List<Object> rows = new ArrayList<>();
            List<String> phones = members(g);
            phones.add(0, g.owner);
            for (String phone : phones) {
                String[] at = positions.getOrDefault(phone, new String[] {"0", "0"});
                rows.add(Map.of("lat", at[0], "lng", at[1], "desc", phone.equals(g.owner) ? "Owner" : "Member"));
            }
            return json(rows);
        case "getMarkers.php":
            return json(g.markers);
        case "addMarker.php":
            g.markers.add(Map.of("lat", p.get("lat"), "lng", p.get("lng"), "desc", p.get("desc")));
            return "true";
        case "getTask.php":
            return json(List.of(Map.of("group_task", g.task, "date", g.date, "count", "" + members(g).size())));
        case "checkVotes.php":
            return Boolean.toString(g.voters.contains(imei));
        case "getVotes.php":
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < 3; i++)
                list.add(Map.of("id_vote", g.voteIds[i], "vote_text", g.voteTexts[i], "nb", "" + g.nb[i]));
            return json(list);
        default:
            return null;
        }
    }

    // the phones that joined the group
    List<String> members(Group g) {
        return joined.entrySet().stream().filter(e -> e.getValue().equals(g.id)).map(Map.Entry::getKey)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    // reads the cell id and LAC of the app's request, answers the cell's position from cells.txt
    byte[] locate(byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        in.readShort();
        in.readLong();
        for (int i = 0; i < 4; i++)
            in.readUTF();
        in.readByte();
        in.skipBytes(12);
        in.readUTF();
        String cell = in.readInt() + " " + in.readInt() + " ";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeByte(0);
        for (String line : Files.readAllLines(FILES.resolve("cells.txt")))
            if (line.startsWith(cell)) {
                String[] f = line.split(" ");
                out.writeInt(0);
                out.writeInt((int) Math.round(Double.parseDouble(f[2]) * 1E6));
                out.writeInt((int) Math.round(Double.parseDouble(f[3]) * 1E6));
                out.writeInt(1000);
                out.writeInt(0);
                out.writeUTF("");
                return bytes.toByteArray();
            }
        out.writeInt(1); // unknown cell
        return bytes.toByteArray();
    }

    static Map<String, String> params(String encoded) {
        Map<String, String> p = new HashMap<>();
        if (encoded != null && !encoded.isEmpty())
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return p;
    }

    static String json(Object value) {
        if (value instanceof List)
            return ((List<?>) value).stream().map(Backend::json).collect(Collectors.joining(",", "[", "]"));
        if (value instanceof Map)
            return ((Map<?, ?>) value).entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
