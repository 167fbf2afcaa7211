package app.text.publicsuffix;

import com.google.common.collect.ImmutableMap;
import com.google.thirdparty.publicsuffix.PublicSuffixType;

import org.junit.Test;

import static com.google.thirdparty.publicsuffix.PublicSuffixType.PRIVATE;
import static com.google.thirdparty.publicsuffix.PublicSuffixType.REGISTRY;
import static org.junit.Assert.assertEquals;

public class PublicSuffixParserTest {

    @Test
    public void parsesNestedLabelsWithEachDelimiter() {
        // Labels reversed, children after their parent. '!' interior and '?' leaf are REGISTRY,
        // ':' interior and ',' leaf are PRIVATE, '&' is a node that is no rule; a '?' or ','
        // after the last child closes the parent's children.
        String trie = "moc!.elgoog?.ppa:.oof,,?"   // com { google, app { foo } }
                + "ten?"                         // net
                + "ku&.oc?.ca?,"                 // uk (no rule) { co, ac }
                + "oi:.bup,,"                    // io (private) { pub }
                + "!gro??";                      // empty label { org }

        // Each rule takes its type from its own delimiter. "app.com" is PRIVATE under a REGISTRY
        // parent. "uk" has no entry, and the children of the empty label come out without an empty
        // part.
        ImmutableMap<String, PublicSuffixType> expected = ImmutableMap.<String, PublicSuffixType>builder()
                .put("com", REGISTRY).put("google.com", REGISTRY)
                .put("app.com", PRIVATE).put("foo.app.com", PRIVATE)
                .put("net", REGISTRY)
                .put("co.uk", REGISTRY).put("ac.uk", REGISTRY)
                .put("io", PRIVATE).put("pub.io", PRIVATE)
                .put("org", REGISTRY)
                .build();
        // Map equality ignores entry order, so only the rules and their types are checked.
        assertEquals(expected, PublicSuffixParser.parseRules(trie));
    }
}
