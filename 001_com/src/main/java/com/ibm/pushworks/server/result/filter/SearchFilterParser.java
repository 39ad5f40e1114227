/*
 * Parses one filter string such as a==1,b=@x into an OR group of name-operator-expression
 * conditions. parse rejects null or empty input, checks the whole string against validPattern,
 * splits it on commas not escaped by a backslash, then extracts each piece. Any failure is logged
 * and thrown as PushWorksFilterException.
 */
package com.ibm.pushworks.server.result.filter;

import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchFilterParser {

    private Pattern orConditionPattern;

    /**
     * Full-match rule: no leading comma, at least one character before an == or =@, no unescaped
     * comma after the last operator, and the string must end in a non-comma character or in
     * backslash-comma pairs; so a==b passes, while a== and a==b, fail.
     */
    private Pattern validPattern = Pattern.compile("^(?!,).+"
            + "(==|=@)[^,]*([^\\,]|(\\\\,)+)");

    public SearchFilterParser() {
        // Matches if a comma is not preceded by a backslash.
        orConditionPattern = Pattern.compile("(?<!\\\\)\\,");
    }

    private static final PushWorksLogger logger = new PushWorksLogger(
            SearchFilterParser.class, BaseLogger.MessagesBundles.CORE);

    /**
     * Logs and throws with {null} as the detail for null or empty input.
     */
    private void validateEmptyString(String filterString)
            throws PushWorksFilterException {
        final String sourceMethod = "validateEmptyString";
        if (filterString == null || filterString.isEmpty()) {
            logger.error(sourceMethod, "logger.filterParseError", "{null}");
            throw new PushWorksFilterException("logger.filterParseError",
                    ("{null}"));
        }

    }

    /**
     * Validation runs before splitting, so a malformed string fails as a whole.
     */
    public ORSearchFilter parse(String filterString)
            throws PushWorksFilterException {
        final String sourceMethod = "parse";
        logger.debug(sourceMethod,
                "The search filter string to validate and parse "
                        + filterString);
        validateEmptyString(filterString);

        validateFilterString(filterString);
        logger.debug(sourceMethod,
                "The search filter string is valid. It will now be parsed");

        List<String> filterList = parseORCondition(filterString);
        logger.debug(sourceMethod,
                "The number of search filters its parsed are "
                        + filterList.size());

        ORSearchFilter orFilterList = new ORSearchFilter(filterList.size());
        for (String filterStr : filterList) {
            orFilterList.addFilter(extractSearchFilter(filterStr));
        }
        return orFilterList;
    }

    /**
     * Splits a piece at the first operator token found; the name must be non-empty, while the
     * expression is everything after the token and may be empty, as for the first piece of
     * a==,b==1.
     */
    private SearchFilter extractSearchFilter(String filterStr)
            throws PushWorksFilterException {
        final String sourceMethod = "extractSearchFilter";
        String name = null;
        String operator = null;
        String expression = null;
        int indexOfOperator = -1;
        // == is searched first, so a=@b==c yields name a=@b and expression c.
        for (Operator oper : Operator.values()) {
            indexOfOperator = filterStr.indexOf(oper.operatorStr);
            if (indexOfOperator != -1) {
                break;
            }
        }

        // If indexOfOperator is -1 or 0 then its invalid filter.
        if (indexOfOperator == -1) {
            logger.error(sourceMethod, "logger.filterParseError", filterStr);
            throw new PushWorksFilterException("logger.filterParseError",
                    filterStr);
        }

        name = filterStr.substring(0, indexOfOperator);
        // Reached by pieces such as =@b from a==1,=@b, which pass validPattern.
        if (name.length() == 0) {
            logger.error(sourceMethod, "logger.filterParseError", filterStr);
            throw new PushWorksFilterException("logger.filterParseError",
                    filterStr);
        }

        // Both tokens are two characters long, so the EQUALS length fits either.
        operator = filterStr.substring(indexOfOperator,
                indexOfOperator + Operator.EQUALS.operatorStr.length());
        Operator userOperator = null;
        for (Operator oper : Operator.values()) {
            if (oper.operatorStr.equals(operator)) {
                userOperator = oper;
            }
        }
        if (userOperator == null) {
            logger.error(sourceMethod, "logger.filterParseError", filterStr);
            throw new PushWorksFilterException("logger.filterParseError",
                    filterStr);
        }
        expression = filterStr.substring(
                indexOfOperator + Operator.EQUALS.operatorStr.length(),
                filterStr.length());

        return new SearchFilter(name, userOperator, expression);
    }

    private void validateFilterString(String filterString) {
        final String sourceMethod = "validateFilterString";

        Matcher m = validPattern.matcher(filterString);
        boolean valid = m.matches();

        if (!valid) {
            logger.error(sourceMethod, "logger.filterParseError", "{null}");
            throw new PushWorksFilterException("logger.filterParseError",
                    ("{null}") + " in " + filterString);
        }
    }

    /**
     * Two backslashes followed by a comma still separate conditions: marker text is put before
     * that comma so the split breaks there, and a piece ending in the marker has it turned back
     * into the two backslashes.
     */
    private List<String> parseORCondition(String filterString) {
        String tempUniqueStr = "80DHeuhv3avM2XRaf8Or";
        if (filterString.contains("\\\\,")) {
            filterString = filterString.replace("\\\\,", tempUniqueStr + ",");
        }
        // get filter condition array
        String[] filterStrArr = orConditionPattern.split(filterString);

        for (int i = 0; i < filterStrArr.length; i++) {
            if (filterStrArr[i].endsWith(tempUniqueStr)) {
                filterStrArr[i] = filterStrArr[i].replace(tempUniqueStr, "\\\\");
            }
        }
        return Arrays.asList(filterStrArr);
    }

}
