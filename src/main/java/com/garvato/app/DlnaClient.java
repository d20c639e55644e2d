/*
 * Sends one SSDP M-SEARCH for media renderers and collects the LOCATION header of each reply until
 * the deadline. search hands each new location to describe, which fetches the device XML and keeps
 * the device only if it has an AVTransport service with a control URL. play then posts two SOAP
 * actions to that control URL. One request helper does every HTTP exchange and turns non-2xx
 * answers into IOExceptions carrying the device's fault text.
 */
package com.garvato.app;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A small UPnP control point: finds media renderers by SSDP, reads their device descriptions and
 * tells one to play a URL through its AVTransport service.
 */
public class DlnaClient {
    private static final String SEARCH_TARGET = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    public static final class Device {
        public final String name;
        public final String location;
        /**
         * The absolute AVTransport control URL, resolved in describe.
         */
        final String controlUrl;

        Device(String name, String location, String controlUrl) {
            this.name = name;
            this.location = location;
            this.controlUrl = controlUrl;
        }
    }

    public List<Device> findRenderers(int timeoutMs) throws IOException { return search(timeoutMs, false); }

    /**
     * Stops at the first renderer that describes successfully, and returns null when none answers
     * in time.
     */
    public Device findFirstRenderer(int timeoutMs) throws IOException {
        List<Device> devices = search(timeoutMs, true);
        return devices.isEmpty() ? null : devices.get(0);
    }

    /**
     * SetAVTransportURI must come before Play, so the renderer plays the new URL. If the first
     * call throws, Play is not sent.
     */
    public void play(Device device, String url) throws IOException {
        soap(device, "SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>" + escape(url)
                + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
        soap(device, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>");
    }

    private List<Device> search(int timeoutMs, boolean firstOnly) throws IOException {
        // MX: 2 asks devices to spread their answers over up to 2 seconds, so a timeout shorter
        // than that can miss some.
        String request = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: "
                + SEARCH_TARGET + "\r\n\r\n";
        byte[] bytes = request.getBytes(StandardCharsets.US_ASCII);
        // A device can answer more than once. Each location is described only once.
        Set<String> locations = new LinkedHashSet<>();
        List<Device> devices = new ArrayList<>();
        long deadline = System.currentTimeMillis() + timeoutMs;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("239.255.255.250"), 1900));
            byte[] buffer = new byte[4096];
            while (System.currentTimeMillis() < deadline) {
                // The timeout is recomputed each pass, so the whole wait stays within the
                // deadline. The minimum of 1 matters because a timeout of 0 would wait forever.
                socket.setSoTimeout((int) Math.max(1, deadline - System.currentTimeMillis()));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try { socket.receive(packet); } catch (SocketTimeoutException timeout) { break; }
                // Only getLength bytes are decoded, because the buffer is reused and may hold the
                // rest of a longer earlier reply.
                String location = header(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), "location");
                if (location == null || !locations.add(location)) continue;
                try {
                    Device device = describe(location);
                    if (device == null) continue;
                    devices.add(device);
                    if (firstOnly) break;
                } catch (Exception ignored) {
                    // An unreadable description leaves that answer out.
                }
            }
        }
        return devices;
    }

    static String header(String response, String name) {
        for (String line : response.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
        }
        return null;
    }

    /** The renderer at location, or null when its description has no AVTransport service. */
    static Device describe(String location) throws Exception {
        byte[] xml = request(location, "GET", null, null);
        Document document = parse(xml);
        // URLBase is optional, and an empty or missing one falls back to the description's
        // location.
        String base = text(document.getDocumentElement(), "URLBase");
        NodeList services = document.getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            String type = text(service, "serviceType");
            String control = text(service, "controlURL");
            // Any AVTransport version is accepted, not just :1.
            if (type == null || !type.startsWith("urn:schemas-upnp-org:service:AVTransport:") || control == null) continue;
            // The first friendlyName in document order is used, and a missing one becomes "".
            String name = text(document.getDocumentElement(), "friendlyName");
            String controlUrl = URI.create(base == null || base.isEmpty() ? location : base).resolve(control).toString();
            return new Device(name == null ? "" : name, location, controlUrl);
        }
        return null;
    }

    private void soap(Device device, String action, String arguments) throws IOException {
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\""
                + AV_TRANSPORT + "\">" + arguments + "</u:" + action + "></s:Body></s:Envelope>";
        // The SOAPACTION header value is quoted, like
        // "urn:schemas-upnp-org:service:AVTransport:1#Play".
        request(device.controlUrl, "POST", envelope, "\"" + AV_TRANSPORT + "#" + action + "\"");
    }

    private static byte[] request(String url, String method, String body, String soapAction) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(8000);
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("SOAPACTION", soapAction);
            try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        try {
            int code = connection.getResponseCode();
            // Answers of 400 and up have their body on the error stream, which may be null.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] response = in == null ? new byte[0] : readAll(in);
            // Any answer outside 2xx throws, so a 3xx is not followed but reported as an error.
            if (code < 200 || code >= 300) {
                String fault = response.length == 0 ? null : faultOf(response);
                throw new IOException("HTTP " + code + (fault == null ? "" : ": " + fault));
            }
            return response;
        } finally {
            // Runs after both success and failure.
            connection.disconnect();
        }
    }

    private static String faultOf(byte[] response) {
        try {
            Document document = parse(response);
            String description = text(document.getDocumentElement(), "errorDescription");
            // A UPnP errorDescription is preferred over the generic SOAP faultstring, and an
            // unparseable body gives null.
            return description != null ? description : text(document.getDocumentElement(), "faultstring");
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace handling, node names keep their prefixes, such as s:Body, and text
        // strips those prefixes.
        factory.setNamespaceAware(false);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /** Text of the first descendant whose name, without a namespace prefix, is name. */
    private static String text(Element root, String name) {
        NodeList all = root.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            String tag = all.item(i).getNodeName();
            // When the name has no colon, indexOf gives -1, so the whole name is compared.
            // "s:faultstring" compares as "faultstring".
            if (tag.substring(tag.indexOf(':') + 1).equals(name)) return all.item(i).getTextContent().trim();
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) out.write(buffer, 0, count);
            return out.toByteArray();
        }
    }

    private static String escape(String value) {
        // & is replaced first, so the entities inserted after it are not escaped a second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
