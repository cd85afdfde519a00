package unnamed;

/**
 * MessageTranslator under the name the file table uses.
 */
public class Translator extends MessageTranslator {
}
