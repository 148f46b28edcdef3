package DaltaTro;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that fetch the inventory json over a URL connection and read or trim it; nothing
 * is cached, so every call downloads again.
 */
public class CRM {
    /**
     * Reads the "last" update stamp from the json file.
     *
     * @param url url for json file, the default file is used when empty
     * @return value of "last"
     * @throws Exception if the file can't be read or parsed
     */
    public static long getInvArrayLastUpdate( String url) throws Exception {
        // An empty url falls back to the default file; a null url throws before anything is
        // fetched.
        String s = url.isEmpty() ?  "https://crm.example/inventory/dataXYZ.json" : url;

        StringBuilder content = new StringBuilder();
        URL file = new URL(s);
        URLConnection urlConnection = file.openConnection();
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
            String line;
            // readLine drops line breaks, so the lines are joined without separators; the json
            // parser doesn't need them.
            while ((line = bufferedReader.readLine()) != null) {
                content.append(line);
            }
        }

        JSONObject obj = new JSONObject(content.toString());

        // Throws if "last" is missing or can't be read as a number.
        return obj.getLong("last");
    }

    /**
     *
     * @param url url for json file
     * @param columns list of columns to get from crm - "name", "category", "series" and/or "description"
     * @return json object
     * @throws Exception if the file can't be read or parsed
     */
    public static JSONObject getInvArray( String url, List<String> columns) throws Exception {
        // An empty url falls back to the same default file as getInvArrayLastUpdate.
        if(url.isEmpty()) url = "https://crm.example/inventory/dataXYZ.json";

        Boolean bName = false;
        Boolean bCategory = false;
        Boolean bSeries = false;
        Boolean bDescription = false;

        // An empty column list keeps only "name"; unknown column names are ignored, so a list with
        // none of the four removes all of them.
        if(columns.size()==0) bName = true;
        else {
            if(columns.contains("category")) bCategory = true;
            if(columns.contains("series")) bSeries = true;
            if(columns.contains("description")) bDescription= true;
            if(columns.contains("name")) bName= true;
        }

        StringBuilder content = new StringBuilder();
        URL file = new URL(url);
        URLConnection urlConnection = file.openConnection();
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                content.append(line);
            }
        }
        JSONObject obj = new JSONObject(content.toString());
        // Throws if the top level has no "content" array, or if any element is not an object.
        JSONArray arr = obj.getJSONArray("content");

        int len = arr.length();
        // Each entry is trimmed in place, so the returned object is the parsed one minus the
        // unrequested keys; other keys stay.
        for (int i = 0; i< len; i++){
            JSONObject item = arr.getJSONObject(i);
            if(!bName) {
                item.remove("name");
            }
            if(!bSeries) {
                item.remove("series");
            }
            if(!bCategory) {
                item.remove("category");
            }
            if(!bDescription) {
                item.remove("description");
            }
        }

        return obj;
    }
}
