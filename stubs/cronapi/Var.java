// Stand-in for the cronapi runtime's value holder: only the members BriletixElastic and its example use.
package cronapi;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.List;

public class Var {

    private final Object object;

    private Var(Object object) {
        this.object = object;
    }

    public static Var valueOf(Object object) {
        return new Var(object);
    }

    public String getObjectAsString() {
        return object == null ? "" : toString();
    }

    public JsonElement getObjectAsJson() {
        return object instanceof JsonElement ? (JsonElement) object : new Gson().toJsonTree(object);
    }

    public int getObjectAsInt() {
        return object instanceof Number ? ((Number) object).intValue() : Integer.parseInt(toString().trim());
    }

    @SuppressWarnings("unchecked")
    public List<Object> getObjectAsList() {
        return (List<Object>) object;
    }

    @Override
    public String toString() {
        return String.valueOf(object);
    }
}
