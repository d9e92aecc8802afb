/*
 * Round trips JSON through the Google HTTP client's Gson-backed factory into the app's model
 * classes. It covers nested lists and maps, numbers sent as strings and keys the model does not
 * declare. It also checks the refusal when a field that takes a bare number is given a quoted one.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import java.util.Arrays;
import org.junit.Test;

public class ModelJsonTest {
    private final JsonFactory json = GsonFactory.getDefaultInstance();

    @Test
    public void parsesNestedDocumentAndWritesItBackWithoutLoss() throws Exception {
        // The id is 2^53 + 1, larger than a double can hold exactly, so it travels quoted and must
        // come back as that exact long.
        String doc = "{\"caption\":\"c\",\"rating\":4.5,\"ids\":[\"9007199254740993\"],"
                + "\"children\":[{\"sections\":[{\"startValue\":\"1\",\"endValue\":\"2\"}]}],"
                + "\"starred\":true,\"unknownKey\":\"kept\"}";
        MediaItem item = json.fromString(doc, MediaItem.class);
        assertEquals(Arrays.asList(9007199254740993L), item.getIds());
        assertEquals(Long.valueOf(2), item.getChildren().get(0).getSections().get(0).getEndValue());
        // The undeclared key survives parsing and is read through the generic get.
        assertEquals("kept", item.get("unknownKey"));
        // Writing the parsed item out and reading it again gives an equal object.
        assertEquals(item, json.fromString(json.toString(item), MediaItem.class));

        ReportRequest request = json.fromString(
                "{\"attachments\":{\"a\":{\"nextPageToken\":\"n\"}},\"references\":{\"r\":{\"key\":\"k\",\"value\":\"v\"}}}",
                ReportRequest.class);
        assertEquals("n", request.getAttachments().get("a").getNextPageToken());
        assertEquals("v", request.getReferences().get("r").getValue());
        TitledGroup group = json.fromString("{\"title\":\"t\",\"children\":[{\"x\":\"y\"}]}", TitledGroup.class);
        assertEquals("y", group.getChildren().get(0).get("x"));
        assertEquals(group, json.fromString(json.toString(group), TitledGroup.class));
    }

    @Test
    public void quotedNumberInPlainLongIsRefused() {
        // maxResults is read only from a bare number, so the quoted "5" is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> json.fromString("{\"maxResults\":\"5\"}", SearchFilter.class));
    }
}
