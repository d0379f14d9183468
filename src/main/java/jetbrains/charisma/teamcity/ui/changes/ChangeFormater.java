/*
 * Converts a change's commit comment into wiki-style markup for display, and maps no-user reason
 * codes to readable text. When command execution infos exist, each recorded [start, end) span of
 * the comment is marked up. A failed span gets red text with a hover hint carrying the error text,
 * and a successful one is wrapped in ''' and + markers. Text between spans is copied through
 * unchanged. Without infos, each non-empty line becomes a hint saying the comment holds no command
 * for the issue. The span loop copies from the previous span's end to the next span's start, so
 * spans are consumed in the order the iterable yields them.
 */
package jetbrains.charisma.teamcity.ui.changes;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.teamcity.persistence.CommandExecutionInfo;
import jetbrains.charisma.teamcity.persistence.TeamcityChangeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ChangeFormater {
    private ChangeFormater() {
    }

    /**
     * Reads the "comment" blob, the command execution infos from the TeamcityChange persistent
     * class and the id of the linked "issue" entity, then delegates to the string overload.
     */
    public static String formatCommentFor(final Entity change) {
        return formatCommentFor(
                PrimitiveAssociationSemantics.getBlobAsString(change, "comment"),
                ((TeamcityChangeImpl) DnqUtils.getPersistentClassInstance(change, "TeamcityChange")).getCommandExecutionInfos(change),
                ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(change, "issue"), "Issue")).getId(AssociationSemantics.getToOne(change, "issue"))
        );
    }

    public static String formatCommentFor(String comment, Iterable<CommandExecutionInfo> executionInfos, String issueId) {
        // An empty iterable means no command was recorded, so the whole comment gets the
        // no-command hint instead.
        final boolean commandsHaveBeenApplied = Sequence.fromIterable(executionInfos).count() != 0;
        if (!commandsHaveBeenApplied) {
            return addTitle(comment, issueId);
        }
        StringBuilder sb = new StringBuilder();
        int substringStartIndex = 0;
        for (CommandExecutionInfo commandInfo : Sequence.fromIterable(executionInfos)) {
            // StringUtils.substring returns "" when end is before start. For comment "fix #A-1
            // done" and a span 4..8, this appends "fix ".
            sb.append(StringUtils.substring(comment, substringStartIndex, commandInfo.getStart()));
            formatCommandPart(sb, comment, commandInfo);
            substringStartIndex = commandInfo.getEnd();
        }
        // Appends whatever follows the last span. With the example above, that is " done".
        sb.append(comment.substring(substringStartIndex));
        return sb.toString();
    }

    /**
     * Splits a span into leading whitespace, trimmed core and trailing whitespace, so the markup
     * wraps only the core.
     */
    private static void formatCommandPart(StringBuilder sb, String comment, CommandExecutionInfo commandInfo) {
        final String orig = StringUtils.substring(comment, commandInfo.getStart(), commandInfo.getEnd());
        final String trimmed = orig == null ? null : orig.trim();
        // i is the length of the span's leading whitespace, kept outside the markup with the
        // trailing part. For example, "  fix " gives trimmed "fix", i 2, prefix "  " and suffix "
        // ".
        int i = orig.indexOf(trimmed);
        sb.append(StringUtils.substring(orig, 0, i));
        if (commandInfo.getIsError()) {
            // An all-blank span would leave nothing to hover over, so a space and the placeholder
            // "_" stand in for it.
            if (trimmed.length() == 0) {
                sb.append(" ");
            }
            appendTextWithHint(sb, true, trimmed.length() > 0 ? trimmed : "_", commandInfo.getErrorText());
        } else {
            sb.append("'''").append("+").append(trimmed).append("+").append("'''");
        }
        // Trailing whitespace starts right after the core, at index i plus the core's length.
        sb.append(StringUtils.substring(orig, i + trimmed.length()));
    }

    /**
     * Produces "~~text|hint~~", and with isError it produces "~~+{color:red}text{color}+|hint~~".
     * For example, error text "fix" with hint "bad" gives "~~+{color:red}fix{color}+|bad~~".
     */
    private static StringBuilder appendTextWithHint(StringBuilder sb, boolean isError, String text, String hint) {
        sb.append("~~");
        if (isError) {
            sb.append("+{color:red}");
        }
        sb.append(text);
        if (isError) {
            sb.append("{color}+");
        }
        sb.append("|");
        sb.append(hint);
        sb.append("~~");
        return sb;
    }

    /**
     * Same markup as appendTextWithHint, built in a fresh builder and returned as a string.
     */
    public static String addHint(boolean isError, String text, String onHover) {
        return appendTextWithHint(new StringBuilder(), isError, text, onHover).toString();
    }

    private static String addTitle(String comment, String issueId) {
        if (comment == null || comment.length() == 0) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        // The limit -1 keeps trailing empty strings, so every newline survives. "a\n\nb" gives
        // hint(a), "\n\n", hint(b), and empty lines get no markup.
        final String[] lines = comment.split("\n", -1);
        boolean first = true;
        for (final String line : lines) {
            if (!first) {
                sb.append("\n");
            }
            first = false;
            if (line.length() > 0) {
                appendTextWithHint(sb, false, line, "The comment does not contain any command for issue " + issueId);
            }
        }
        return sb.toString();
    }

    /**
     * Keys and values are paired by position, seven of each, so both arrays must stay in the same
     * order.
     */
    private static final Map<Byte, String> NO_USER_REASON_DESCRIPTIONS = MapSequence.fromMapAndKeysArray(new HashMap<Byte, String>(),
            new Byte[]{TeamcityChangeImpl.LEGACY_CHANGE, TeamcityChangeImpl.NO_USER_INFO_PROVIDED_BY_TEAMCITY, TeamcityChangeImpl.NO_USER_IN_TEAMCITY,
            TeamcityChangeImpl.NO_EMAIL_FOR_TEAMCITY_USER, TeamcityChangeImpl.NO_USER_IN_YOUTRACK_BY_EMAIL,
            TeamcityChangeImpl.USER_IS_NOT_UNIQUE_BY_EMAIL, TeamcityChangeImpl.ERROR_RETRIEVING_USER_FROM_TEAMCITY})
            .withValues(new String[]{"Legacy issue change", "No user information provided by TeamCity",
            "User could not be found in TeamCity", "No email specified for the user (committer) in TeamCity",
            "Could not find YouTrack user by e-mail registered in TeamCity for committer",
            "More than one YouTrack user found with email registered in TeamCity for committer",
            "Error occured while retrieving user information from TeamCity. Contact your system administrator"});

    /**
     * The byte argument is boxed to Byte to match the map's key type.
     */
    public static String getNoUserReasonDescription(byte reason) {
        return MapSequence.fromMap(NO_USER_REASON_DESCRIPTIONS).get(reason);
    }


}
