package unnamed;

import java.io.IOException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads JSON text into a tree.
 */
public final class JsonSupport {

	private static final ObjectMapper mapper = new ObjectMapper();

	public static JsonNode parse(String text) throws IOException {
		return mapper.readTree(text);
	}
}
