/*
 * Serves files and reflective API calls over plain HTTP from one listening socket. run accepts
 * connections and starts a ClientHandler thread per socket. Each handler reads the raw request,
 * extracts the method, location, Content-Length and body, and calls handleRequest while holding
 * the server's lock. handleRequest picks a branch by the extension of the last path segment: the
 * index file for "/", raw bytes for images and video, text through readFile, and otherwise a
 * public AppApis method named by that segment. rootDir, indexFile, contentType and serverSocket
 * are static and shared, so configure and the constructor run, and running is set true, before
 * start.
 */
package app.server;

import android.content.Context;

import app.core.AppUtils;

import app.util.ErrorLogger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import webserver.AppApis;

public class WebServer extends Thread {

    /**
     * The header patterns are case-insensitive and applied with find, so a line matches wherever
     * the header name appears in it, not only at its start.
     */
    private static final Pattern contentDispositionPattern = Pattern.compile("([ |\t]*Content-Disposition[ |\t]*:)(.*)", Pattern.CASE_INSENSITIVE);
    /**
     * Shared by all requests and instances; handleRequest and notFound overwrite it before every
     * response, and a Content-Type header is written only while it is non-null.
     */
    public static String contentType = "text/html";
    public static final Pattern contentTypePattern = Pattern.compile("([ |\t]*content-type[ |\t]*:)(.*)", Pattern.CASE_INSENSITIVE);
    private static final Pattern contentParameterPattern = Pattern.compile("[ |\t]*([a-zA-Z]*)[ |\t]*=[ |\t]*['|\"]([^\"^']*)['|\"]");
    public static final Pattern contentLengthPattern = Pattern.compile("Content-Length:", Pattern.CASE_INSENSITIVE);
    public static final Pattern userAgentPattern = Pattern.compile("User-Agent:", Pattern.CASE_INSENSITIVE);
    public static final Pattern hostPattern = Pattern.compile("Host:", Pattern.CASE_INSENSITIVE);
    public static final Pattern connectionPattern = Pattern.compile("Connection:", Pattern.CASE_INSENSITIVE);
    public static final Pattern acceptEncodingPattern = Pattern.compile("Accept-Encoding:", Pattern.CASE_INSENSITIVE);
    private static final Pattern mimeTypePattern = Pattern.compile("[ |\t]*([^/^ ^;^,]+/[^ ^;^,]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern charsetPattern = Pattern.compile("[ |\t]*(charset)[ |\t]*=[ |\t]*['|\"]?([^\"^'^;^,]*)['|\"]?", Pattern.CASE_INSENSITIVE);
    private static final Pattern boundaryPattern = Pattern.compile("[ |\t]*(boundary)[ |\t]*=[ |\t]*['|\"]?([^\"^'^;^,]*)['|\"]?", Pattern.CASE_INSENSITIVE);

    /**
     * Prefix for every served path: a request for "/img/a.png" reads rootDir + "/img/a.png", and
     * isInsideRoot compares resolved paths against it.
     */
    public static String rootDir = "/";
    public static String hostName = "localhost";
    public static int port = 8000;
    /**
     * run loops only while this is true, and the constructor never sets it, so the caller sets it
     * before start; stopServer clears it and closes the socket to end the loop.
     */
    public static boolean running = false;
    /**
     * Replaced by configure with a root entry whose name before the first dot is "index".
     */
    public static String indexFile = "index.html";

    public final Context context;
    /**
     * Static, so each new instance replaces it, and stopServer closes whichever socket was created
     * last.
     */
    public static ServerSocket serverSocket;
    /**
     * Keys are matched exactly against the text after the last dot. So "photo.PNG" finds no entry,
     * falls back to text/plain and is routed to the API branch instead of being served.
     */
    public static Hashtable<String, String> mimeTypes;
    public static JmDNS jmdnsService;
    public static ServiceInfo serviceInfo;
    private Map<String, String> parameters;

    /**
     * Static initializer
     */
    static {
        mimeTypes = new Hashtable<>();
        // load mime-types
        mimeTypes.put("js", "application/javascript");
        mimeTypes.put("php", "text/html");
        mimeTypes.put("java", "text/html");
        mimeTypes.put("json", "application/json");
        mimeTypes.put("png", "image/png");
        mimeTypes.put("jpg", "image/jpeg");
        mimeTypes.put("html", "text/html");
        mimeTypes.put("css", "text/css");
        mimeTypes.put("mp4", "video/mp4");
        mimeTypes.put("mov", "video/quicktime");
        mimeTypes.put("wmv", "video/x-ms-wmv");
    }

    /**
     * Request state copied in by ClientHandler under the server lock; status is reset to "200" at
     * the start of each handleRequest, and notFound switches it to "404".
     */
    public String method = "GET";
    public String status = "200";
    public boolean keepAlive = true;

    // Constructor
    public WebServer(Context context, String hostName, int port) throws IOException {
        parameters = new HashMap<>();
        // setup the object to listen to connections

        // Register your local IP address and port
        this.context = context;
        // Binds only to the address that hostName resolves to, with a backlog of 100 pending
        // connections.
        InetAddress serverAddress = InetAddress.getByName(hostName);
        serverSocket = new ServerSocket(port, 100, serverAddress);
        // The timeout makes accept throw every five seconds when idle, which lets run re-check
        // running; run ignores that exception.
        serverSocket.setSoTimeout(5000); // set timeout
    }

    public static void stopServer() {

        // mDNS services are unregistered whenever a JmDNS instance exists, even if the server is
        // not running.
        if (jmdnsService != null) {
            try {
                jmdnsService.unregisterAllServices();
            } catch (Exception e) {
                ErrorLogger.logError(e, new StringBuilder().append("JMDNS: Error unregistering service: "),true);
            }
        }

        if (running) {

            try{
                running = false;
                // Closing the socket makes a blocked accept throw at once, so run exits without
                // waiting for the timeout.
                serverSocket.close();
                AppUtils.logMessage(false, "Web server stopped");
            }catch (Exception e){
                e.printStackTrace();
            }

        }

    }

    /**
     * Writes a complete text response (status line, headers, blank line and body) through one
     * PrintWriter, which is flushed before the raw stream.
     */
    public final void writeResponse(DataOutputStream output, String content) {

        try {

            String nowGMT;
            // The US locale keeps day and month names in English, and the GMT zone makes the value
            // independent of the device's zone.
            SimpleDateFormat gmtFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            nowGMT = gmtFormat.format(new Date());

            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(output)), false);

            // The status line carries only the code, e.g. "HTTP/1.1 404 \r\n", with no reason
            // phrase.
            out.append("HTTP/1.1 ").append(status).append(" \r\n");

            if (contentType != null) writeHeader(out, "Content-Type", contentType);

            // generate the headers
            writeHeader(out, "Date", nowGMT);
            writeHeader(out, "Connection", this.keepAlive ? "keep-alive" : "close");

            int contentLength;
            try {
                // Counts UTF-8 bytes rather than chars, so a body of "é" gives 2, not 1; the
                // character count is used only if encoding throws.
                contentLength = content.getBytes(StandardCharsets.UTF_8).length;
            } catch (Exception e) {
                contentLength = content.length();
            }

            writeHeader(out, "Content-Length", contentLength + "");

            writeHeader(out, "Server", "ASTV Web Server v2");

            out.append("\r\n");
            out.append(content);
            // The writer buffers, so it must be flushed before output is flushed, or the data
            // stays in the BufferedWriter.
            out.flush();
            output.flush();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void writeHeader(PrintWriter out, String headerName, String headerValue) {
        out.append(headerName).append(": ").append(headerValue).append("\r\n");
    }

    /**
     * Sets status and contentType as side effects and returns the HTML. Callers that want the page
     * must write the returned string themselves, as handleRequest does.
     */
    public String notFound() {

        status = "404";
        contentType = "text/html";
        return "<!DOCTYPE html><html><head><title>Page not found | Firefly web server</title></head><body><h3>Requested page not found</h3></body></html>";

    }

    // true when the path resolves to the www root directory or somewhere below it
    private static boolean isInsideRoot(String path) throws IOException {
        // Canonical paths resolve "..", "." and symbolic links, so "/www/../etc/x" is compared as
        // "/etc/x".
        String root = new File(rootDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // Comparing with a separator-terminated prefix stops sibling names from matching. With
        // root "/www", "/www2/a" does not start with "/www/" and is rejected, while "/www" itself
        // and "/www/a" pass.
        String prefix = root.endsWith(File.separator) ? root : root + File.separator;
        return target.equals(root) || target.startsWith(prefix);
    }

    /**
     * Returns the file as a string, or "" when the path is missing, outside rootDir or unreadable.
     * In those cases status becomes 404 through notFound, but its page is discarded, so callers
     * detect failure by the empty result. An existing empty file also yields "".
     */
    public String readFile(String url) {

        String content = "";

        try {
            if (new File(url).exists() && isInsideRoot(url)) {

                FileInputStream inputStream = new FileInputStream(url);

                // Reads in 10-byte chunks into an in-memory buffer until read returns -1, so the
                // whole file is held in memory.
                byte[] buffer = new byte[10];
                ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    fileContent.write(buffer, 0, read);
                }
                //Close the input stream
                inputStream.close();
                // Decodes the bytes with the platform default charset.
                content = fileContent.toString();

            } else {
                notFound();
            }
        } catch (Exception e) {
            notFound();
        }

        return content;
    }

    /**
     * Chooses how to answer location. Every branch either writes one response to output or returns
     * without writing anything.
     */
    public void handleRequest(DataOutputStream output, String location, String body) {

        // handle request
        // this serves files from the www root directory
        String content;
        status = "200";
        // The query string is dropped before comparing, so both "/" and "/?x=1" serve the index
        // file.
        if ("/".equals(location.split("\\?")[0])) {
            contentType = "text/html";
            content = readFile(rootDir + "/" + indexFile);
        } else {

            System.out.println("url location -> " + location);

            // attempt to create a URL object from the location to extract the path
            URL url = null;
            try {
                // Prefixing a host lets URL split location into path and query.
                url = new URL("http://localhost" + location);
            } catch (Exception ignored) {
            }

            String[] parts = url.getPath().split("/");
            String urlPath = url.getPath();
            // A path with no segment after the split, such as "///", returns here with no response
            // written; the handler then closes the socket.
            if (parts.length <= 1) return;

            // The last segment is both the file name for the extension lookup and the API method
            // name, e.g. "/api/status?x=1" gives "status".
            String path = parts[parts.length - 1];
            String query = url.getQuery();
            HashMap<String, String> queryParams;

            // create a hashmap to store the parameters from the URL query
            try {
                queryParams = new HashMap<>();
                // With no query string, query is null and split throws, which leaves queryParams
                // null unless the POST step below creates a map.
                String[] pairs = query.split("&");
                String param;
                String value;
                for (String pair : pairs) {
                    int idx = pair.indexOf("=");
                    // Names and values are URL-decoded as UTF-8; a pair starting with "=" keeps
                    // its whole text, undecoded, as the name.
                    param = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
                    if (!queryParams.containsKey(param)) {
                        queryParams.put(param, "");
                    }
                    // A pair with no value maps to null: "a=1&b&c=" yields a→"1", b→null and
                    // c→null. A repeated name keeps its last value.
                    value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;
                    queryParams.put(param, value);
                }
            } catch (Exception e) {
                queryParams = null;
            }

            // if the request method is POST, store the body in the "_POST" parameter of the queryParams
            if (method.equals("POST")) {
                if (queryParams == null) {
                    queryParams = new HashMap<>();
                }
                // The raw request body reaches API methods under the "_POST" key, replacing any
                // query parameter of that name.
                queryParams.put("_POST", body);
            }

            // get the file extension
            String extension = null;
            int i = path.lastIndexOf(".");
            if (i != -1) {
                extension = path.substring(i + 1);
            }

            // get the mime-type based on the file extension
            String mime = null;
            if (extension != null) {
                mime = mimeTypes.get(extension);
            }

            // set the content type of the response
            if (mime == null) {
                mime = "text/plain";
            }

            contentType = mime;
            if (!mime.equals("text/plain")) {

                // Only these three types are sent as raw bytes; every other mapped type goes
                // through readFile as text.
                if (contentType.equals("image/jpeg") || contentType.equals("image/png") || contentType.equals("video/mp4")) {

                    FileInputStream fileInputStream;
                    String filePath = rootDir + urlPath;
                    String mimeType = contentType;

                    byte[] bytes = null;
                    try {

                        if (new File(filePath).exists() && isInsideRoot(filePath) && (mimeType.equalsIgnoreCase("image/png") ||
                                mimeType.equalsIgnoreCase("image/jpeg") ||
                                mimeType.equalsIgnoreCase("image/gif") ||
                                mimeType.equalsIgnoreCase("image/jpg") ||
                                mimeType.equalsIgnoreCase("video/mp4"))) {

                            fileInputStream = new FileInputStream(filePath);

                            // available() is taken as the file size when allocating the array.
                            bytes = new byte[fileInputStream.available()];
                            while (fileInputStream.read(bytes) > 0) {
                            }
                            fileInputStream.close();
                        }

                    } catch (Exception ignored) {
                        bytes = null;
                    }

                    // Holds the byte count as text for the Content-Length header; it is "0" only
                    // when nothing was read.
                    content = bytes != null ? bytes.length + "" : "0";

                    if (bytes != null) {

                        try {

                            String nowGMT;
                            SimpleDateFormat gmtFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                            gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                            nowGMT = gmtFormat.format(new Date());

                            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(output)), false);

                            out.append("HTTP/1.1 ").append(status).append(" \r\n");

                            if (contentType != null) writeHeader(out, "Content-Type", contentType);

                            // generate the headers
                            writeHeader(out, "Date", nowGMT);
                            writeHeader(out, "Connection", this.keepAlive ? "keep-alive" : "close");

                            writeHeader(out, "Content-Length", content);

                            writeHeader(out, "Server", "ASTV Web Server v2");

                            out.append("\r\n");
                            // Headers go through the writer but the body goes straight to output,
                            // so the writer is flushed first to keep the headers ahead of the
                            // bytes.
                            out.flush();

                            output.write(bytes);
                            output.flush();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Returns to skip the writeResponse at the end of the method, since the
                        // response is already complete.
                        return;

                    } else {

                        // A missing file, one outside rootDir, or a read error all end here with
                        // the 404 page.
                        writeResponse(output, notFound());
                        return;

                    }

                } else {
                    content = readFile(rootDir + urlPath);

                    // An empty result stands for any readFile failure and is answered with the 404
                    // page; readFile has already set the status.
                    if (content.equals("")) {
                        writeResponse(output, notFound());
                        return;
                    }
                }
            } else {
                Object retVal;

                try {

                    // A new AppApis is created for every call, bound to the server's Context.
                    AppApis apiInstance = new AppApis(context);
                    Class<?> apiClass = apiInstance.getClass();
                    // get a reference to apiClass class method
                    Method m = apiClass.getMethod(path, HashMap.class);
                    status = "200";
                    retVal = m.invoke(apiInstance, queryParams);

                    // The result is sent as text via toString, typed text/plain with status 200.
                    // Any lookup, invocation or null-result failure sends the exception text
                    // instead.
                    content = retVal.toString();

                } catch (Exception e) {
                    content = e.toString();
                }
            }
        }

        writeResponse(output, content);

    }

    @Override
    public void run() {
        // Each accepted socket gets its own handler thread, so the loop goes straight back to
        // waiting on accept.
        while (running) {

            Socket clientSocket;
            try {
                clientSocket = serverSocket.accept();
                // start a new ClientHandler instance for the client connection
                new ClientHandler(clientSocket).start();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Handles a single request per connection: it waits for data, parses what arrives, answers
     * once and closes both streams.
     */
    public class ClientHandler extends Thread {
        public Socket socket;
        /**
         * Starts as "GET" and changes only when a chunk's first line splits into exactly three
         * tokens.
         */
        public String method = "GET";

        public ClientHandler(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {

            DataInputStream inputStream = null;
            DataOutputStream outputStream = null;
            try {

                if (socket.isConnected()) {

                    inputStream = new DataInputStream(socket.getInputStream());
                    outputStream = new DataOutputStream(socket.getOutputStream());
                    byte[] buffer = new byte[2048];
                    StringBuilder requestBody = new StringBuilder();
                    String contentLength = "0";
                    String location = "";

                    // Polls every 500 ms until some bytes are available, then drains them and
                    // leaves the loop after a single answer.
                    while (true) {

                        if (inputStream.available() > 0) {

                            while (inputStream.available() > 0) {
                                // Each read takes at most 2048 bytes and is parsed on its own, as
                                // if it began with the request line.
                                int read = inputStream.read(buffer);
                                String request = new String(buffer, 0, read, StandardCharsets.UTF_8);
                                String[] requestArray = request.split("\\r?\\n");

                                StringBuilder user_agent = new StringBuilder();

                                // the request line: method, path and version
                                String[] requestLine = requestArray[0].split(" ");
                                if (requestLine.length == 3) {
                                    method = requestLine[0].trim();
                                }

                                for (String header : requestArray) {
                                    String headerValue;
                                    String headerName;

                                    header = header.trim();

                                    if (contentLengthPattern.matcher(header).find()) {
                                        headerName = "Content-Length";
                                        // Takes the text after the first colon, so
                                        // "Content-Length: 11" gives "11" after trimming.
                                        headerValue = header.split(":")[1];
                                        contentLength = headerValue.trim();
                                    } else {
                                        if (contentTypePattern.matcher(header).find()) {
                                            headerName = "Content-Type";
                                            headerValue = header.split(":")[1];
                                        } else {
                                            if (connectionPattern.matcher(header).find()) {
                                                headerName = "Connection";
                                                headerValue = header.split(":")[1];
                                            } else {
                                                if (hostPattern.matcher(header).find()) {
                                                    headerName = "Host";
                                                    headerValue = header.split(":")[1];
                                                } else {
                                                    if (userAgentPattern.matcher(header).find()) {
                                                        headerName = "User-Agent";
                                                        String[] parts = header.split(":");
                                                        for (String s : parts) {
                                                            if (!s.equalsIgnoreCase("User-Agent:")) {
                                                                user_agent.append(s.trim());
                                                            }
                                                        }
                                                    } else {
                                                        if (acceptEncodingPattern.matcher(header).find()) {
                                                            headerName = "Content-Length";
                                                            headerValue = header.split(":")[1].trim();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                }

                                if (!method.equals("")) {

                                    if (method.equalsIgnoreCase("POST") && !contentLength.equals("0")) {
                                        // For a POST with a non-zero length, the last line of each
                                        // chunk is taken as body text and appended.
                                        requestBody.append(requestArray[requestArray.length - 1]);
                                    }

                                    if (requestLine.length > 1) {
                                        // The location comes from the first chunk whose first line
                                        // has at least two tokens and is not replaced afterwards.
                                        if (location.isEmpty()) location = requestLine[1];
                                    }
                                }

                            }

                            // one request at a time: the server's method, status and content type are shared
                            if (location != null && !location.isEmpty()) synchronized (WebServer.this) {

                                // The handler's method is copied in while the lock is held,
                                // because handleRequest reads the shared field.
                                WebServer.this.method = method;
                                String body = requestBody.toString();
                                int bodyLength;
                                try {
                                    // A missing or non-numeric Content-Length falls back to the
                                    // collected body's own length, so the body is passed whole.
                                    bodyLength = Integer.parseInt(contentLength);
                                } catch (Exception e) {
                                    bodyLength = body.length();
                                }

                                // Example: Content-Length 5 with a collected body of "hello=world"
                                // passes "hello"; a body shorter than the length is passed
                                // unchanged.
                                if (body.length() > bodyLength) {
                                    // truncate the body if it is longer than the content length
                                    handleRequest(outputStream, location, body.substring(0, bodyLength));
                                } else {
                                    // handle the request
                                    handleRequest(outputStream, location, body);
                                }

                            }

                            // Leaves after the first batch of data, whether or not a location was
                            // found, so the connection serves at most one request.
                            break;

                        } else {
                            try {
                                Thread.sleep(500);
                            } catch (Exception ignored) {
                            }
                        }

                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (outputStream != null) {
                    try {
                        // Flushing before close pushes any remaining response bytes to the client.
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

    }

    /**
     * Sets the shared host, port and root directory, then looks for an index file in the root. It
     * should run before requests are served, since handleRequest reads rootDir and indexFile. The
     * constructor binds to the host and port passed to it, not to these fields.
     */
    public static void configure(String hostName, int port, String rootDir) {

        WebServer.hostName = hostName;
        WebServer.port = port;
        WebServer.rootDir = rootDir;
        boolean indexFileExists = false;

        // try to load the index file
        try {

            File root = new File(WebServer.rootDir);
            // A missing or non-directory root skips the scan and keeps the previous indexFile.
            if (root.isDirectory()) {
                File[] files = root.listFiles();
                for (File file : files) {
                    String name = file.getName();
                    // The name before the first dot is compared, so "Index.htm" matches and
                    // ".index" does not. If several entries match, the last one listFiles returns
                    // wins.
                    name = name.split("\\.")[0];
                    if (name.equalsIgnoreCase("index")) {
                        indexFile = file.getName();
                        indexFileExists = true;
                    }
                }
            }

        } catch (Exception ignored) {
        }

        if (!indexFileExists) System.out.println("Index file not found !");

    }

}
