package parser;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/** Parses a crew-portal page into a jsoup Document (used by the CWP and FLICA importers). */
public final class HtmlParser {

    private HtmlParser() {
    }

    public static Document parse(String html) {
        return Jsoup.parse(html);
    }
}
