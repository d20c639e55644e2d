/*
 * Stand-in for a DLNA media renderer (a TV; a device, not a rebuild of one): it answers SSDP
 * M-SEARCH on the multicast group over loopback with a LOCATION, serves a small device description
 * with an AVTransport service, takes SetAVTransportURI and Play, and then fetches the URI it was
 * given, as a TV would, so a run shows whether the served playlist was reachable.
 */
package com.garvato.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DlnaRendererStub implements AutoCloseable {
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private final String name;
    private final boolean avTransport;
    private final boolean fault;
    private final String uuid = UUID.randomUUID().toString();
    private final HttpServer http;
    private final MulticastSocket ssdp;
    private final InetSocketAddress group = new InetSocketAddress("239.255.255.250", 1900);
    private final NetworkInterface loopback;
    private volatile String currentUri;
    private volatile String fetched;

    /** A renderer; without avTransport its description lacks the service, with fault it refuses SOAP calls. */
    public DlnaRendererStub(String name, boolean avTransport, boolean fault) throws IOException {
        this.name = name;
        this.avTransport = avTransport;
        this.fault = fault;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 8);
        http.createContext("/description.xml", this::description);
        // Only these two paths are served: the SCPDURL, eventSubURL and RenderingControl
        // controlURL named in the description get a 404 here, while a real renderer serves its
        // service descriptions and answers at those URLs.
        http.createContext("/upnp/control/AVTransport1", this::control);
        http.start();
        loopback = NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1"));
        ssdp = new MulticastSocket(1900);
        ssdp.joinGroup(group, loopback);
        Thread thread = new Thread(this::answerSearches, "dlna-renderer-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    /** The URI of the last SetAVTransportURI. */
    public String currentUri() { return currentUri; }

    /** What the renderer got when it fetched that URI after Play, or null before then. */
    public String fetched() { return fetched; }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                // Answers at once and only over loopback, without the random wait of up to MX
                // seconds a UPnP device keeps, and never sends NOTIFY announcements.
                if (!request.startsWith("M-SEARCH") || !(request.contains("MediaRenderer") || request.contains("ssdp:all"))) continue;
                byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://127.0.0.1:"
                        + http.getAddress().getPort() + "/description.xml\r\nSERVER: Linux/6 UPnP/1.0 RendererStub/1\r\n"
                        + "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\nUSN: uuid:" + uuid
                        + "::urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void description(HttpExchange exchange) throws IOException {
        String service = avTransport ? "<service><serviceType>" + AV_TRANSPORT + "</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                + "<controlURL>/upnp/control/AVTransport1</controlURL><eventSubURL>/upnp/event/AVTransport1</eventSubURL>"
                + "<SCPDURL>/AVTransport.xml</SCPDURL></service>" : "";
        reply(exchange, 200, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major>"
                + "<minor>0</minor></specVersion><device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                + "<friendlyName>" + name + "</friendlyName><UDN>uuid:" + uuid + "</UDN><serviceList>"
                + "<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>"
                + "<controlURL>/upnp/control/RenderingControl1</controlURL></service>" + service
                + "</serviceList></device></root>");
    }

    private void control(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION"));
        if (fault) {
            reply(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                    + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>716</errorCode>"
                    + "<errorDescription>Resource not found</errorDescription></UPnPError></detail></s:Fault>"));
            return;
        }
        if (action.contains("#SetAVTransportURI")) {
            Matcher matcher = Pattern.compile("<CurrentURI>(.*?)</CurrentURI>", Pattern.DOTALL).matcher(body);
            // Only these four entities are unescaped, so numeric character references stay as
            // written, unlike an XML parser.
            currentUri = matcher.find() ? matcher.group(1).replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&amp;", "&") : null;
            reply(exchange, 200, envelope("<u:SetAVTransportURIResponse xmlns:u=\"" + AV_TRANSPORT + "\"/>"));
        } else if (action.contains("#Play") && currentUri != null) {
            reply(exchange, 200, envelope("<u:PlayResponse xmlns:u=\"" + AV_TRANSPORT + "\"/>"));
            HttpURLConnection connection = (HttpURLConnection) new URL(currentUri).openConnection();
            try (InputStream in = connection.getInputStream()) {
                fetched = connection.getContentType() + "\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException unreachable) {
                fetched = "unreachable: " + unreachable;
            }
        } else {
            // Actions other than SetAVTransportURI and Play, such as Stop or GetTransportInfo,
            // which a real AVTransport supports, are refused here with 401, as is Play before any
            // URI was set.
            reply(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                    + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>401</errorCode>"
                    + "<errorDescription>Invalid Action</errorDescription></UPnPError></detail></s:Fault>"));
        }
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override public void close() throws IOException {
        ssdp.leaveGroup(group, loopback);
        ssdp.close();
        http.stop(0);
    }
}
