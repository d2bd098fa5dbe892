// Stand-in for a running Elasticsearch: the real 7.10.2 server, started in this JVM on 127.0.0.1.
package server;

import java.util.Collections;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeValidationException;
import org.elasticsearch.transport.Netty4Plugin;

public class ElasticsearchLauncher extends Node {

    public ElasticsearchLauncher(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null, () -> "launcher"),
                Collections.singletonList(Netty4Plugin.class), true);
    }

    /** Starts a node on 127.0.0.1 and the given HTTP port, with its files under target/elasticsearch-PORT. */
    public static Node start(int port) throws NodeValidationException {
        return new ElasticsearchLauncher(Settings.builder()
                .put("path.home", "target/elasticsearch-" + port)
                .put("discovery.type", "single-node")
                .put("network.host", "127.0.0.1")
                .put("http.port", port)
                .build()).start();
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
        System.out.println("Elasticsearch is up; kill this process to stop it");
        // The node's own threads do not keep the JVM alive.
        Thread.currentThread().join();
    }
}
