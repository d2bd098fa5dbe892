/*
 * Runs BriletixElastic's static blocks against a real single-node Elasticsearch started inside the
 * test JVM on a free local port. The shared client is built from the global elastic.server system
 * property. Each data test writes through insert and reads back through getById, search or the raw
 * client. The configure tests build throwaway clients and compare the URI of their first node. All
 * tests share one client and index name, and system properties set by one test stay set for later
 * tests.
 */
package briletix.elastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonParser;
import cronapi.Var;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.node.Node;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import server.ElasticsearchLauncher;

public class BriletixElasticTest {

    /**
     * The timestamp suffix gives each run a different index name.
     */
    private static final String INDEX = "people" + System.currentTimeMillis();
    private static Node node;
    private static RestHighLevelClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Port 0 asks the OS for a free port, and the socket is closed at the end of the try block
        // so Elasticsearch can bind that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        node = ElasticsearchLauncher.start(port);
        // configure below gets blank arguments and takes the server from this property, so it must
        // be set first.
        System.setProperty("elastic.server", "http://127.0.0.1:" + port);
        client = BriletixElastic.configure("", "", "", "");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // The client is closed before the node it talks to.
        BriletixElastic.close(client);
        node.close();
    }

    /**
     * Gson's parseString is lenient, so it accepts the single-quoted JSON the tests use.
     */
    private static Var json(String text) {
        return Var.valueOf(JsonParser.parseString(text));
    }

    private static void assertStored(String id, String expected) throws Exception {
        // JsonObject equality ignores key order, and the expected text carries _id, so getById is
        // expected to add the id to the stored source.
        assertEquals(JsonParser.parseString(expected), BriletixElastic.getById(client, INDEX, id).getObjectAsJson());
    }

    @Test
    public void insertThenGetById() throws Exception {
        BriletixElastic.insert(client, INDEX, "1", json("{'name':'Ana','city':'Natal'}"));
        assertStored("1", "{'name':'Ana','city':'Natal','_id':'1'}");
        // For an id that is not stored, the Var's string form is "null".
        assertEquals("null", BriletixElastic.getById(client, INDEX, "missing").toString());
    }

    @Test
    public void updateByIdChangesOnlyTheFieldsSent() throws Exception {
        BriletixElastic.insert(client, INDEX, "2", json("{'name':'Bia','city':'Natal'}"));
        // The expected document still has name, so updateById merges the sent fields rather than
        // replacing the document.
        BriletixElastic.updateById(client, INDEX, "2", json("{'city':'Recife'}"));
        assertStored("2", "{'name':'Bia','city':'Recife','_id':'2'}");
    }

    @Test
    public void deleteByIdAndCloseOfNull() throws Exception {
        BriletixElastic.insert(client, INDEX, "3", json("{'name':'Caio'}"));
        BriletixElastic.deleteById(client, INDEX, "3");
        // Existence is checked through the raw client, not through getById.
        assertFalse(client.exists(new GetRequest(INDEX, "3"), RequestOptions.DEFAULT));
        // close must accept null without throwing.
        BriletixElastic.close(null);
    }

    private static List<String> search(int from, int size) throws Exception {
        List<String> hits = new ArrayList<>();
        // The query matches Ana by city and Bia by name but not Bruno, and each hit prints as
        // compact JSON of its source, with no _id.
        for (Object hit : BriletixElastic.search(client, INDEX + "s", Var.valueOf(from), Var.valueOf(size), "city:Natal OR name:Bia").getObjectAsList()) {
            hits.add(hit.toString());
        }
        return hits;
    }

    @Test
    public void searchFiltersAndPages() throws Exception {
        BriletixElastic.insert(client, INDEX + "s", "a", json("{'name':'Ana','city':'Natal'}"));
        BriletixElastic.insert(client, INDEX + "s", "b", json("{'name':'Bruno','city':'Recife'}"));
        BriletixElastic.insert(client, INDEX + "s", "c", json("{'name':'Bia','city':'Recife'}"));
        // Without a refresh the new documents might not yet be searchable, and the search could
        // return nothing.
        client.indices().refresh(new RefreshRequest(INDEX + "s"), RequestOptions.DEFAULT);
        List<String> all = search(0, 10);
        // The results are compared as sets because the query does not fix the order of hits.
        assertEquals(new HashSet<>(Arrays.asList("{\"name\":\"Ana\",\"city\":\"Natal\"}", "{\"name\":\"Bia\",\"city\":\"Recife\"}")), new HashSet<>(all));
        List<String> pages = search(0, 1);
        pages.addAll(search(1, 1));
        // Pages (0,1) and (1,1) joined must equal the full result in the same order.
        assertEquals(all, pages);
    }

    /**
     * Returns the URI of the client's first configured node, without contacting it, and closes the
     * client afterwards.
     */
    private static String node(String namespace, String server) throws Exception {
        try (RestHighLevelClient configured = BriletixElastic.configure(namespace, server, "", "")) {
            return configured.getLowLevelClient().getNodes().get(0).getHost().toURI();
        }
    }

    @Test
    public void configureReadsSchemeHostAndPort() throws Exception {
        assertEquals("https://es:9443", node("ns", "https://es:9443"));
        // A missing port becomes 9200, and a missing scheme becomes http.
        assertEquals("http://es:9200", node("ns", "http://es"));
        assertEquals("http://es:9201", node("ns", "es:9201"));
        assertEquals("http://es:9200", node("ns", "es"));
    }

    @Test
    public void configureFallsBackToNamespacedThenGlobalParameter() throws Exception {
        System.setProperty("elastic.ns.server", "ns-es:9300");
        System.setProperty("app.guid", "guid");
        System.setProperty("elastic.guid.server", "guid-es");
        // A blank server such as " " falls back to elastic.<namespace>.server.
        assertEquals("http://ns-es:9300", node("ns", " "));
        // Namespace "other" has no property of its own, so the global elastic.server from
        // startServer is used as is.
        assertEquals(System.getProperty("elastic.server"), node("other", ""));
        assertEquals("http://guid-es:9200", node("", ""));
    }

    @Test(expected = NumberFormatException.class)
    public void configureRejectsPortThatIsNotANumber() throws Exception {
        // The text after the colon is parsed as the port, and "port" is not a number.
        node("ns", "es:port");
    }
}
