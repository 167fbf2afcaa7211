/*
 * Turns a compact encoded public suffix list into a map from suffix string to registry or private
 * type. The encoding is a tree of labels stored in reverse, where each label ends in a punctuation
 * delimiter. parseRules walks the top-level nodes, and parseLabels recurses into children. A
 * shared label list acts as a stack holding the current path.
 */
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
     * Each parseLabels call returns how many characters it consumed, so the loop advances until
     * the whole sequence is read.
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

    public static CharSequence reverse(CharSequence chars) {
        return new StringBuilder(chars).reverse();
    }

    /**
     * Returns the number of characters consumed by this node and its children, for example 4 for
     * the input "moc?", which adds "com" as REGISTRY and has no children.
     */
    public static int parseLabels(List<CharSequence> labelPrefix, CharSequence s, int start, ImmutableMap.Builder<String, PublicSuffixType> builder) {
        char c;
        char delimiter = 0;
        int i = start;
        while (true) {
            if (i >= s.length()) {
                break;
            }
            delimiter = s.charAt(i);
            if (delimiter == '&' || delimiter == '?' || delimiter == '!' || delimiter == ':' || delimiter == ',') {
                break;
            }
            i++;
        }
        // The reversed label goes in front of its ancestors, so joining the stack yields the
        // child-first suffix.
        labelPrefix.add(0, reverse(s.subSequence(start, i)));
        // The '&' delimiter records no rule, '!' and '?' record REGISTRY, and ':' and ',' record
        // PRIVATE.
        if (delimiter == '!' || delimiter == '?' || delimiter == ':' || delimiter == ',') {
            String joinedLabels = joiner.join(labelPrefix);
            if (joinedLabels.length() > 0) {
                builder.put(joinedLabels, (delimiter == ':' || delimiter == ',') ? PublicSuffixType.PRIVATE : PublicSuffixType.REGISTRY);
            }
        }
        int next = i + 1;
        // The '?' and ',' delimiters mark a leaf, so child parsing is skipped.
        if (!(delimiter == '?' || delimiter == ',')) {
            while (true) {
                if (next < s.length()) {
                    next += parseLabels(labelPrefix, s, next, builder);
                    c = s.charAt(next);
                    // A trailing '?' or ',' ends the children of this node
                    if (c == '?' || c == ',') {
                        next++;
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        // The label is popped so siblings and the caller see the stack as it was on entry.
        labelPrefix.remove(0);
        return next - start;
    }
}
