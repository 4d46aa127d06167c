// Part of the stand-in server for local runs and tests.
package stub;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class Server {
    public interface Handler {
        boolean handle(Req r) throws Exception;
    }

    private static final List<Handler> HANDLERS = new ArrayList<>();

    private static void reg(String sqlResource, Handler h) throws Exception {
        if (sqlResource != null) Db.script(sqlResource);
        HANDLERS.add(h);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "8085"));
        reg("schema.sql", Auth::handle);
        reg("seed.sql", Profile::handle);
        reg(null, Uploads::handle);
        reg(null, Cv::handle);
        reg(null, Account::handle);
        reg("network.sql", Network::handle);
        reg("projects.sql", Projects::handle);
        reg("search.sql", Search::handle);
        reg("chat.sql", Chat::handle);
        reg("payments.sql", Billing::handle);
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", ex -> {
            Req r = new Req(ex);
            try {
                r.parse();
                boolean done = false;
                for (Handler h : HANDLERS) if (done = h.handle(r)) break;
                if (!done) r.status(404).text("Unknown method " + r.method + " op " + r.op);
            } catch (Exception e) {
                e.printStackTrace();
                r.status(500).text("Error: " + e);
            }
            r.send();
        });
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        Chat.socket(args);
        System.out.println("hub stub server on port " + port + ", uploads in " + Req.UPLOADS);
    }
}
