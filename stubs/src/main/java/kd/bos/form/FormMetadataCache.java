package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in of the host platform's form metadata: the layout of a form, read from the JSON file
 * named by its form id on the class path.
 */
public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig((String) getLayout(formId).get("appid"));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getLayout(String formId) {
        try (InputStream in = FormMetadataCache.class.getResourceAsStream("/" + formId + ".json")) {
            return new ObjectMapper().readValue(in, Map.class);
        } catch (IOException e) {
            throw new IllegalArgumentException(formId, e);
        }
    }
}
