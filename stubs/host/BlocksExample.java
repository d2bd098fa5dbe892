// Stand-in for the cronapi host runtime: configures a client from the system parameters, runs the one block
// named by the arguments, prints what it returns and closes the client.
package host;

import briletix.elastic.BriletixElastic;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import cronapi.Var;
import org.elasticsearch.client.RestHighLevelClient;

public class BlocksExample {

    public static void main(String[] args) throws Exception {
        RestHighLevelClient client = BriletixElastic.configure("", "", "", "");
        try {
            switch (args[0]) {
                case "insert":
                    BriletixElastic.insert(client, args[1], args[2], json(args[3]));
                    break;
                case "update":
                    BriletixElastic.updateById(client, args[1], args[2], json(args[3]));
                    break;
                case "get":
                    System.out.println(BriletixElastic.getById(client, args[1], args[2]));
                    return;
                case "delete":
                    BriletixElastic.deleteById(client, args[1], args[2]);
                    break;
                case "search":
                    System.out.println(BriletixElastic.search(client, args[1], Var.valueOf(args[2]), Var.valueOf(args[3]), args[4]));
                    return;
                default:
                    throw new IllegalArgumentException("unknown block: " + args[0]);
            }
            System.out.println(args[0] + " " + args[1] + "/" + args[2] + ": done");
        } finally {
            BriletixElastic.close(client);
        }
    }

    private static Var json(String text) {
        return Var.valueOf(new Gson().fromJson(text, JsonElement.class));
    }
}
