package core.shared;

// options for TextExtractor, passed to the client; null means not set
public class TextExtractorOptions {
    public Boolean extractUsingZorder = null;
}
