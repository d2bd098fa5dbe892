/*
 * Static helpers that build an Elasticsearch high-level REST client from arguments or system
 * parameters, then index, fetch, partially update, delete and search JSON documents through it.
 * configure must run first; the client it returns is passed to every other method as context and
 * is released by close. Documents go in as a Var serialized to JSON bytes and come back as Var
 * wrappers around a field map or Gson elements. No state is kept between calls besides the client
 * the caller holds.
 */
package briletix.elastic;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import cronapi.AppConfig;
import cronapi.CronapiMetaData;
import cronapi.ParamMetaData;
import cronapi.Var;
import cronapi.util.Operations;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

@CronapiMetaData(categoryName = "Elastic Search", categoryTags = {"elasticsearch", "elastic", "search", "nosql"})
public class BriletixElastic {


    // Builds a new client on every call, so each result should later be passed to close.
    @CronapiMetaData()
    public static RestHighLevelClient configure(String namespace,
                                                @ParamMetaData(blockType = "cloudservices:service:type=elasticsearch-kibana") String serverHost,
                                                String user,
                                                String pwd){

        // With an empty namespace a fresh guid is used, so the namespaced keys below will normally
        // find nothing and resolution falls through to the global keys.
        if(StringUtils.isEmpty(namespace)){
            namespace = AppConfig.guid();
        }

        // Missing settings fall back to the namespaced system parameter, then to the global one
        if(StringUtils.isBlank(serverHost)) {

            // For namespace "orders" this reads elastic.orders.server first and only then
            // elastic.server; user and password follow the same two-step pattern.
            serverHost =
                    Operations.getSystemParameter(Var.valueOf("elastic."+namespace+".server")).getObjectAsString();

            if(StringUtils.isBlank(serverHost)) {
                serverHost =
                        Operations.getSystemParameter(Var.valueOf("elastic.server")).getObjectAsString();
            }
        }

        if(StringUtils.isBlank(user)) {

            user =
                    Operations.getSystemParameter(Var.valueOf("elastic."+namespace+".username")).getObjectAsString();

            if(StringUtils.isBlank(user)) {
                user =
                        Operations.getSystemParameter(Var.valueOf("elastic.username")).getObjectAsString();
            }
        }

        if(StringUtils.isBlank(pwd)) {

            pwd =
                    Operations.getSystemParameter(Var.valueOf("elastic."+namespace+".password")).getObjectAsString();

            if(StringUtils.isBlank(pwd)) {
                pwd =
                        Operations.getSystemParameter(Var.valueOf("elastic.password")).getObjectAsString();
            }

        }

        BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY sends these basic credentials to whatever host and realm the client
        // contacts, and they are set even if user and password are still blank.
        credentialsProvider.setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(user, pwd));

        // These defaults survive only when the host value carries no port or no scheme.
        int serverPort = 9200;
        String serverSchema = "http";

        // Accepts either a full URL or a plain "host:port" value
        if(serverHost.contains(":") && serverHost.contains("//")) {
            // A URL with scheme https and explicit port 9243 yields https and 9243; without a port
            // getPort returns -1, so 9200 is kept.
            URI url = URI.create(serverHost);
            serverHost = url.getHost();

            serverPort = url.getPort() > 0 ? url.getPort() : serverPort;
            serverSchema = StringUtils.isNotEmpty(url.getScheme()) ? url.getScheme() : serverSchema;

        } else if(serverHost.contains(":")) {
            // A value like host:9300 gives host and port 9300 while the scheme stays http; a
            // non-numeric port makes parseInt throw.
            String[] parts = serverHost.split(":");
            serverPort = Integer.parseInt(parts[1]);
            serverHost = parts[0];
        }

        return new RestHighLevelClient(RestClient.builder(
                new HttpHost(serverHost, serverPort, serverSchema))
                .setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                    @Override
                    public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
                        // Attaches the resolved credentials to the async HTTP client that the REST
                        // client builds internally.
                        return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                    }
                }));
    }

    @CronapiMetaData()
    public static void insert(RestHighLevelClient context, String index, String id, Var data) throws Exception {

        // The Var becomes JSON text, then UTF-8 bytes sent as the whole document source.
        byte[] bytes = data.getObjectAsJson().toString().getBytes(StandardCharsets.UTF_8);
        // Indexing with an explicit id replaces any existing document under that id instead of
        // adding a second one.
        IndexRequest indexRequest = new IndexRequest(index).id(id).source(bytes, XContentType.JSON);
        context.index(indexRequest, RequestOptions.DEFAULT);

    }

    @CronapiMetaData()
    public static Var getById(RestHighLevelClient context, String index, String id) throws Exception {

        GetRequest getRequest = new GetRequest(index).id(id);
        GetResponse response = context.get(getRequest, RequestOptions.DEFAULT);
        // A missing document has no source, so it gives a null value.
        if (!response.isExists()) {
            return Var.valueOf(null);
        }
        Map<String, Object> source = response.getSource();
        // The document id is added to the returned map so callers know which document it is; a
        // source field already named _id is overwritten.
        source.put("_id", response.getId());
        return Var.valueOf(source);

    }

    @CronapiMetaData()
    public static void updateById(RestHighLevelClient context, String index, String id, Var data) throws Exception {

        byte[] bytes = data.getObjectAsJson().toString().getBytes(StandardCharsets.UTF_8);
        // doc merges only the given fields into the stored document, leaving other fields
        // unchanged; Elasticsearch rejects the update if no document has this id.
        UpdateRequest updateRequest = new UpdateRequest(index, id).doc(bytes, XContentType.JSON);
        context.update(updateRequest, RequestOptions.DEFAULT);

    }

    @CronapiMetaData()
    public static void deleteById(RestHighLevelClient context, String index, String id) throws Exception {

        DeleteRequest request = new DeleteRequest(index, id);
        context.delete(request, RequestOptions.DEFAULT);

    }

    @CronapiMetaData(returnType = CronapiMetaData.ObjectType.LIST)
    public static Var search(RestHighLevelClient context,
                             String index,
                             @ParamMetaData(defaultValue = "0", type = CronapiMetaData.ObjectType.LONG) Var from,
                             @ParamMetaData(defaultValue = "100", type = CronapiMetaData.ObjectType.LONG) Var size,
                             String filter) throws Exception {

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        // filter uses query string syntax, for example status:active AND age:>30.
        sourceBuilder.query(QueryBuilders.queryStringQuery(filter));
        // from and size page the hits: from 0 and size 100 return the first 100, from 100 the next
        // 100.
        sourceBuilder.from(from.getObjectAsInt());
        sourceBuilder.size(size.getObjectAsInt());
        // This is a server-side limit; a search that hits it can return partial results instead of
        // failing.
        sourceBuilder.timeout(new TimeValue(60L, TimeUnit.SECONDS));

        SearchRequest searchRequest = new SearchRequest(index).source(sourceBuilder);
        SearchResponse response = context.search(searchRequest, RequestOptions.DEFAULT);

        Var result = Var.valueOf(new LinkedList<>());

        Gson gson = new Gson();

        for (SearchHit hit : response.getHits().getHits()) {
            // Each hit source is parsed into a Gson element; unlike getById, the document id is
            // not added.
            result.getObjectAsList().add(Var.valueOf(gson.fromJson(hit.getSourceAsString(), JsonElement.class)));
        }

        return result;
    }

    @CronapiMetaData()
    public static void close(RestHighLevelClient context) throws Exception {

        // The null check lets close run even when configure never produced a client.
        if(context != null) {
            context.close();
        }

    }

}
