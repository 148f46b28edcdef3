/*
 * Tests CRM's inventory reading against a JSON file written to a temporary folder and passed by
 * its file: URI. The fixture holds a "last" timestamp and two items, Pump and Valve. The tests
 * check which members getInvArray keeps in each item for a given column list, and that
 * getInvArrayLastUpdate returns the "last" value.
 */
package DaltaTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CRMTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call writes a fresh file under the rule's folder; Valve has no stock member, which
     * matters to the empty-list case.
     */
    private String inventoryUrl() throws Exception {
        File file = folder.newFile();
        String json = "{\"last\": 1608200000000, \"content\": [\n"
                + "{\"name\": \"Pump\", \"category\": \"Hydraulics\", \"series\": \"P-100\", \"description\": \"Main pump\", \"stock\": 3},\n"
                + "{\"name\": \"Valve\", \"category\": \"Fittings\", \"series\": \"V-2\", \"description\": \"Check valve\"}]}";
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return file.toURI().toString();
    }

    @Test
    public void getInvArrayKeepsOnlyTheRequestedColumns() throws Exception {
        JSONObject result = CRM.getInvArray(inventoryUrl(), Arrays.asList("category", "series"));

        JSONObject pump = result.getJSONArray("content").getJSONObject(0);
        assertEquals("Hydraulics", pump.getString("category"));
        assertEquals("P-100", pump.getString("series"));
        // Pump's name goes although it is not requested either, while stock, also not requested,
        // stays with its value 3.
        assertFalse(pump.has("name"));
        assertFalse(pump.has("description"));
        assertEquals(3, pump.getInt("stock"));
        assertEquals("V-2", result.getJSONArray("content").getJSONObject(1).getString("series"));
    }

    @Test
    public void getInvArrayWithAnEmptyColumnListKeepsOnlyName() throws Exception {
        // With no columns requested, Valve comes back with its name as its one and only member.
        JSONObject valve = CRM.getInvArray(inventoryUrl(), Collections.<String>emptyList())
                .getJSONArray("content").getJSONObject(1);
        assertEquals("Valve", valve.getString("name"));
        assertEquals(1, valve.length());
    }

    @Test
    public void getInvArrayLastUpdateReadsLast() throws Exception {
        assertEquals(1608200000000L, CRM.getInvArrayLastUpdate(inventoryUrl()));
    }
}
