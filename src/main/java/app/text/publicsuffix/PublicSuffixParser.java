package app.text.publicsuffix;

import com.google.common.annotations.GwtCompatible;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.thirdparty.publicsuffix.PublicSuffixType;

import java.util.List;

@GwtCompatible
public final class PublicSuffixParser {
    public static final Joiner joiner = Joiner.on("");

    /**
     * Each pass reads one top-level node and its subtree, moving i by the characters it consumed.
     */
    public static ImmutableMap<String, PublicSuffixType> parseRules(CharSequence suffixList) {
        ImmutableMap.Builder<String, PublicSuffixType> builder = ImmutableMap.builder();
        int length = suffixList.length();
        int i = 0;
        while (i < length) {
            i += parseLabels(Lists.newLinkedList(), suffixList, i, builder);
        }
        return builder.build();
    }

    public static CharSequence reverse2(CharSequence chars) {
        // Labels are stored reversed; this restores their order.
        return new StringBuilder(chars).reverse();
    }

    /**
     * Parses one node and its children, returning characters consumed. labelPrefix holds the
     * labels of enclosing nodes, newest first, and is restored before returning.
     */
    public static int parseLabels(List<CharSequence> labelPrefix, CharSequence s, int region, ImmutableMap.Builder<String, PublicSuffixType> builder) {
        char c;
        char c2 = 0;
        int i = region;
        while (true) {
            if (i >= s.length()) {
                break;
            }
            c2 = s.charAt(i);
            if (c2 == '&' || c2 == '?' || c2 == '!' || c2 == ':' || c2 == ',') {
                break;
            }
            i++;
        }
        labelPrefix.add(0, reverse2(s.subSequence(region, i)));
        // '&' ends a label that is not itself a rule; the other delimiters register the joined
        // name with the type given by the delimiter.
        if (c2 == '!' || c2 == '?' || c2 == ':' || c2 == ',') {
            String joinedLabels = joiner.join(labelPrefix);
            // An empty joined name is never added.
            if (joinedLabels.length() > 0) {
                builder.put(joinedLabels, (c2 == ':' || c2 == ',') ? PublicSuffixType.PRIVATE : PublicSuffixType.REGISTRY);
            }
        }
        int i2 = i + 1;
        // '?' and ',' end a node with no children; otherwise children follow until one of them is
        // followed by '?' or ','.
        if (!(c2 == '?' || c2 == ',')) {
            while (true) {
                if (i2 < s.length()) {
                    i2 += parseLabels(labelPrefix, s, i2, builder);
                    c = s.charAt(i2);
                    // A trailing '?' or ',' ends the children of this node
                    if (c == '?' || c == ',') {
                        i2++;
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        // Drops this label so siblings start from the parent's prefix.
        labelPrefix.remove(0);
        return i2 - region;
    }
}
