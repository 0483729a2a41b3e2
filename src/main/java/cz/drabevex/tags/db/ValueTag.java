package cz.drabevex.tags.db;

import cz.drabevex.tags.util.ExpressionUtil;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Tag handler printing a column of the current ResultSet row. The ResultSet
 * is obtained from the enclosing ConnectionTag found among the ancestors.
 */
public class ValueTag extends TagSupport {

    /**
     * Grouping size comes from the last group in the pattern, so digits are grouped by three, and
     * the ".00" keeps exactly two fraction digits. The static block below swaps the symbols, so
     * 1234567.5 prints as "1.234.567,50".
     */
    public static final DecimalFormat fmtMoney = new DecimalFormat("##,###,###,###,##0.00");
    /**
     * Day and month are printed without leading zeros. This is used only when no pattern is set,
     * and it ignores the locale attribute. The tag formats with a copy of each shared format, as
     * formats are not safe for concurrent use.
     */
    public static final SimpleDateFormat fmtDate = new SimpleDateFormat("d.M.yyyy");
    public static final SimpleDateFormat fmtTime = new SimpleDateFormat("HH:mm:ss");
    public static final SimpleDateFormat fmtDateTime = new SimpleDateFormat("d.M.yyyy HH:mm:ss");

    private String idName = null;
    private String resultId = "rs";
    private String type = "text";
    private String col = "";
    private String format = null;
    private Locale locale = null;
    private String locale_ = null;
    private ResourceBundle bundle = null;
    private String bundle_ = null;
    private String onYes = null;
    private String onNo = null;
    private ResultSet _rs = null; // inner ResultSet
    private String _exceptionBody = ""; // inner exception body
    private String decimalSeparator = null;
    private String groupingSeparator = null;
    /**
     * -1 means the fraction digits are not set and the money pattern's own digits apply.
     */
    private int fractionDigits = -1;


    static {
        // getDecimalFormatSymbols returns a copy, so the changed symbols take effect only through
        // the setDecimalFormatSymbols call below.
        DecimalFormatSymbols sym = fmtMoney.getDecimalFormatSymbols();
        sym.setGroupingSeparator('.');
        sym.setDecimalSeparator(',');
        fmtMoney.setDecimalFormatSymbols(sym);
    }

    public ValueTag() {
        super();
        init();
    }

    // print column from ResultSet in current row to the page
    public int doStartTag() throws JspException {
        try {
            JspWriter out = pageContext.getOut();
            // Only the nearest ConnectionTag ancestor is used, or with a resultId other than "rs",
            // the ResultSet that a query stored under that id. Without one, and with no cached
            // ResultSet, the tag prints nothing.
            ConnectionTag connTag_parent = (ConnectionTag) findAncestorWithClass(this, ConnectionTag.class);

            // The ResultSet and the exception template are fetched once per tag use and kept until
            // doEndTag or release calls init.
            if (_rs == null && connTag_parent != null) {  // inner resultset not yet obtained
                _rs = "rs".equals(resultId) ? connTag_parent.getResultSet() : (ResultSet) pageContext.getAttribute(resultId);
                _exceptionBody = connTag_parent.getExceptionBody();
            }

            if (_rs != null) {
                // A value that can't be read, such as a NULL date, leaves the attribute unset
                // rather than holding the previous row's value.
                if (idName != null) pageContext.removeAttribute(idName, PageContext.PAGE_SCOPE);
                if (type.equals("text")) { // String
                    if (idName != null) {
                        // The stored attribute holds the raw column string. Only the printed form
                        // passes through softFilterHTML.
                        pageContext.setAttribute(idName, _rs.getString(col));
                    } else {
                        out.print(ExpressionUtil.softFilterHTML(_rs.getString(col)));
                    }
                } else if (type.equals("memo")) { // String with HTML breaks
                    StringBuffer buf = new StringBuffer();

                    // With returnDelims set to true, each "\n" comes back as its own token, so
                    // consecutive newlines each give a separate <br/>.
                    StringTokenizer tok = new StringTokenizer(ExpressionUtil.softFilterHTML(_rs.getString(col)), "\n", true);
                    while (tok.hasMoreTokens()) {
                        String elt = tok.nextToken();
                        if (elt.equals("\n")) {
                            buf.append("<br/>");
                        } else {
                            buf.append(elt);
                        }
                    }
                    if (idName != null) {
                        pageContext.setAttribute(idName, buf.toString());
                    } else {
                        out.print(buf.toString());
                    }
                } else if (type.equals("int") || type.equals("integer")) {  // int
                    if (idName != null) {
                        // For SQL NULL, JDBC getInt returns 0, so a NULL column yields 0 here. A
                        // failing read, such as an unknown column, is swallowed: the attribute
                        // stays unset and the printed form is empty. The outer exception body is
                        // never reached.
                        try {
                            pageContext.setAttribute(idName, new Integer(_rs.getInt(col)));
                        } catch (Exception ex) {
                        }
                    } else {
                        try {
                            out.print(_rs.getInt(col));
                        } catch (Exception ex) {
                            out.print("");
                        }
                    }
                } else if (type.equals("long")) {  // long
                    if (idName != null) {
                        try {
                            pageContext.setAttribute(idName, new Long(_rs.getLong(col)));
                        } catch (Exception ex) {
                        }
                    } else {
                        try {
                            out.print(_rs.getLong(col));
                        } catch (Exception ex) {
                            out.print("");
                        }
                    }
                } else if (type.equals("float")) { // float
                    if (idName != null) {
                        try {
                            pageContext.setAttribute(idName, new Float(_rs.getFloat(col)));
                        } catch (Exception ex) {
                        }
                    } else {
                        try {
                            out.print(_rs.getFloat(col));
                        } catch (Exception ex) {
                            out.print("");
                        }
                    }
                } else if (type.equals("double")) { // double
                    if (idName != null) {
                        try {
                            pageContext.setAttribute(idName, new Double(_rs.getDouble(col)));
                        } catch (Exception ex) {
                        }
                    } else {
                        try {
                            out.print(_rs.getDouble(col));
                        } catch (Exception ex) {
                            out.print("");
                        }
                    }
                } else if (type.equals("decimal")) { // Big decimal
                    if (idName != null) {
                        try {
                            // For SQL NULL, getBigDecimal returns null, so doubleValue throws. The
                            // catch then leaves the attribute unset and prints nothing. Precision
                            // beyond a double is lost in the conversion.
                            pageContext.setAttribute(idName, new Double(_rs.getBigDecimal(col).doubleValue()));
                        } catch (Exception ex) {
                        }
                    } else {
                        try {
                            out.print(_rs.getBigDecimal(col).doubleValue());
                        } catch (Exception ex) {
                            out.print("");
                        }
                    }
                } else if (type.equals("boolean") || type.equals("bool")) { // boolean
                    if (idName != null) {
                        try {
                            pageContext.setAttribute(idName, new Boolean(_rs.getBoolean(col)));
                        } catch (Exception ex) {
                        }
                    } else {
                        // Unlike the other types, this read has no inner try. A SQLException here
                        // reaches the outer catch and renders the exception body.
                        boolean val = _rs.getBoolean(col);
                        if (val) {
                            // onYes and onNo are bundle keys, not labels, and they apply only when
                            // a bundle is also set. A missing key throws MissingResourceException,
                            // which handleBodyContentException rethrows as a JspException.
                            if (onYes != null && bundle != null) {
                                out.print(bundle.getString(onYes));
                            } else {
                                out.print("true");
                            }
                        } else {
                            if (onNo != null && bundle != null) {
                                out.print(bundle.getString(onNo));
                            } else {
                                out.print("false");
                            }
                        }
                    }
                } else if (type.equals("currency") || type.equals("money")) { // money
                    if (idName != null) {
                        try {
                            pageContext.setAttribute(idName, new Double(_rs.getBigDecimal(col).doubleValue()));
                        } catch (Exception ex) {
                        }
                    } else {
                        try {
                            if (format != null) {
                                // A new DecimalFormat is built per request. Unless a separator is
                                // given, it uses the default locale's symbols, not the ones on
                                // fmtMoney.
                                DecimalFormat fmt = new DecimalFormat(format);

                                // A maximum below the pattern's minimum also lowers the minimum.
                                // For example, a value of 1 turns 1234.56 into "1.234,6" under the
                                // shared pattern.
                                if (fractionDigits != -1) fmt.setMaximumFractionDigits(fractionDigits);
                                if (decimalSeparator != null || groupingSeparator != null) {
                                    // Starting from a copy of fmtMoney's symbols, "." for grouping
                                    // and "," for decimals, means only the given separator
                                    // changes. The shared formatter is left untouched.
                                    DecimalFormatSymbols sym = fmtMoney.getDecimalFormatSymbols();
                                    if (groupingSeparator != null)
                                        sym.setGroupingSeparator(groupingSeparator.charAt(0));
                                    if (decimalSeparator != null)
                                        sym.setDecimalSeparator(decimalSeparator.charAt(0));
                                    fmt.setDecimalFormatSymbols(sym);
                                }

                                out.print(fmt.format(_rs.getBigDecimal(col).doubleValue()));
                            } else {
                                // A copy of the shared fmtMoney is used when no per-tag override is
                                // set, as formats are not safe for concurrent use.
                                if (decimalSeparator == null && groupingSeparator == null && fractionDigits == -1) {
                                    out.print(((DecimalFormat) fmtMoney.clone()).format(_rs.getBigDecimal(col).doubleValue()));
                                } else {
                                    // This repeats the fmtMoney pattern so that overrides can be
                                    // applied to a private instance.
                                    DecimalFormat fmt = new DecimalFormat("##,###,###,###,##0.00");

                                    if (fractionDigits != -1) fmt.setMaximumFractionDigits(fractionDigits);

                                    DecimalFormatSymbols sym = fmtMoney.getDecimalFormatSymbols();
                                    if (groupingSeparator != null) sym.setGroupingSeparator(groupingSeparator.charAt(0));
                                    if (decimalSeparator != null) sym.setDecimalSeparator(decimalSeparator.charAt(0));
                                    fmt.setDecimalFormatSymbols(sym);
                                    out.print(fmt.format(_rs.getBigDecimal(col).doubleValue()));
                                }
                            }
                        } catch (Exception ex) {
                            out.print("");
                        }
                    }
                } else if (type.equals("date")) { // date
                    if (idName != null) {
                        // The value is stored as a Calendar rather than a Date. A NULL column
                        // makes setTime throw, which leaves the attribute unset.
                        Calendar cal = Calendar.getInstance();
                        try {
                            cal.setTime(_rs.getDate(col));
                            pageContext.setAttribute(idName, cal);
                        } catch (Exception ex) {
                        }
                    } else {
                        try {
                            if (format != null) {
                                // The locale applies only together with an explicit pattern.
                                if (locale != null) {
                                    out.print((new SimpleDateFormat(format, locale)).format(_rs.getDate(col)));
                                } else {
                                    out.print((new SimpleDateFormat(format)).format(_rs.getDate(col)));
                                }
                            } else {
                                out.print(((SimpleDateFormat) fmtDate.clone()).format(_rs.getDate(col)));
                            }
                        } catch (Exception ex) {
                        }
                    }
                } else if (type.equals("time")) { // time
                    if (idName != null) {
                        Calendar cal = Calendar.getInstance();
                        try {
                            cal.setTime(_rs.getTime(col));
                            pageContext.setAttribute(idName, cal);
                        } catch (Exception ex) {
                        }
                    } else {
                        try {
                            if (format != null) {
                                if (locale != null) {
                                    out.print((new SimpleDateFormat(format, locale)).format(_rs.getTime(col)));
                                } else {
                                    out.print((new SimpleDateFormat(format)).format(_rs.getTime(col)));
                                }
                            } else {
                                out.print(((SimpleDateFormat) fmtTime.clone()).format(_rs.getTime(col)));
                            }
                        } catch (Exception ex) {
                        }
                    }
                } else if (type.equals("datetime") || type.equals("timestamp")) { // datetime
                    if (idName != null) {
                        Calendar cal = Calendar.getInstance();
                        try {
                            cal.setTime(_rs.getTimestamp(col));
                            pageContext.setAttribute(idName, cal);
                        } catch (Exception ex) {
                        }
                    } else {
                        try {
                            if (format != null) {
                                if (locale != null) {
                                    out.print((new SimpleDateFormat(format, locale)).format(_rs.getTimestamp(col)));
                                } else {
                                    out.print((new SimpleDateFormat(format)).format(_rs.getTimestamp(col)));
                                }
                            } else {
                                out.print(((SimpleDateFormat) fmtDateTime.clone()).format(_rs.getTimestamp(col)));
                            }
                        } catch (Exception ex) {
                        }
                    }
                } else {  // default - String
                    // An unrecognised type prints like "text" but never stores to the page
                    // variable, even when an id is set.
                    out.print(ExpressionUtil.softFilterHTML(_rs.getString(col)));
                }
            }
        } catch (Exception ex) {
            // SQLExceptions are rendered into the page through the exception template. Any other
            // exception aborts with a JspException.
            handleBodyContentException(ex);
        }

        // The tag body is never evaluated.
        return SKIP_BODY;
    }

    /**
     * Set ID of the page variable to store the obtained value instead of
     * print it automatically.
     * (default is null which means the page variable not to be set)
     *
     * @param value ID of the page variable
     */
    public void setId(String value) {
        idName = value;
    }

    /**
     * Set ID of the ResultSet (default is "rs").
     *
     * @param value ID of the ResultSet
     */
    public void setResultId(String value) {
        resultId = value;
    }

    /**
     * Set ID of Column to be printed (default is "").
     *
     * @param value ID of Column
     */
    public void setCol(String value) {
        col = value;
    }

    /**
     * Set type. Possible values are: text, memo, int(-eger), long, float,
     * double, decimal, bool(-ean), currency/money, date, time,
     * datetime/timestamp (default "text").
     *
     * @param value — column's value type
     */
    public void setType(String value) {
        type = value;
    }

    /**
     * The format pattern: for date, time and datetime types a SimpleDateFormat
     * pattern, for money type a DecimalFormat pattern (default null).
     * For other types it's ignored.
     *
     * @param value format pattern
     */
    public void setPattern(String value) {
        format = value;
    }

    /**
     * Locale for a format when type=date, time or datetime (default null)
     *
     * @param value Locale
     */
    public void setLocale(Locale value) {
        locale = value;
    }

    /**
     * As type=bool(-ean) again the bundle resource with labels displayed when
     * boolean value is true or false (default null).
     *
     * @param value resource bundle with the labels
     */
    public void setBundle(ResourceBundle value) {
        bundle = value;
    }

    /**
     * Returns the body content of ValueTag exceptions.
     *
     * @return the body content of ValueTag exception messages
     */
    public String getExceptionBody() {
        return _exceptionBody;
    }

    /**
     * Sets the body content of ValueTag exceptions.
     *
     * @param value body content of ValueTag exception messages
     */
    public void setExceptionBody(String value) {
        _exceptionBody = value;
    }

    /**
     * Processes the body content of exception message tag - prints the
     * exception message to the current {@link java.io.Writer Writer}.
     *
     * @param out the current {@link java.io.Writer Writer}
     * @param query string replacing the <executed-query/> placeholder
     * @param ex SQLException replacing the <exception-message/> placeholder
     * @throws JspException if an I/O error occurs
     */
    public void processExceptionBody(
            JspWriter out, String query, SQLException ex) throws JspException {

        // Only the first occurrence of each placeholder is replaced.
        int qryIdx = _exceptionBody.indexOf(ExceptionTag.EXECUTED_QUERY);
        int qryLen = ExceptionTag.EXECUTED_QUERY.length();

        int exIdx = _exceptionBody.indexOf(ExceptionTag.EXCEPTION_MESSAGE);
        int exLen = ExceptionTag.EXCEPTION_MESSAGE.length();

        // With the default empty template, only a line separator is printed.
        StringBuffer buffer = new StringBuffer(_exceptionBody);
        if (qryIdx != -1) {
            buffer.replace(qryIdx, qryIdx + qryLen, query);
        }
        if ((exIdx = buffer.indexOf(ExceptionTag.EXCEPTION_MESSAGE)) != -1) {
            buffer.replace(exIdx, exIdx + exLen, ex.toString());
        }
        try {
            out.println(buffer.toString());
        } catch (IOException e) {
            // An I/O failure while writing surfaces as a JspException that carries only the
            // message text.
            throw new JspException(e + "");
        }
    }

    /**
     * Handles the {@link Exception Exception}s generated by doStartTag().
     *
     * @param ex exception generated by doStartTag()
     * @throws JspException if an I/O error occurs or if exception is not an
     *                      {@link SQLException SQLException}
     */
    public void handleBodyContentException(Exception ex) throws JspException {
        if (ex instanceof SQLException) {
            JspWriter out = pageContext.getOut();
            // No query text is available at this level, so the query placeholder is filled with a
            // non-breaking space.
            processExceptionBody(out, "&nbsp;", (SQLException) ex);
        } else
            throw new JspException("error in ResultTag: " + ex);
    }

    /**
     * Sets the decimal separator when type=money.
     *
     * @param val — separator character
     */
    public void setDecimalSeparator(String val) {
        decimalSeparator = val;
    }

    /**
     * Sets the grouping separator when type=money.
     *
     * @param val — separator character
     */
    public void setGroupingSeparator(String val) {
        groupingSeparator = val;
    }

    /**
     * Sets the string to display for the "<b>no</b>" answer (default null).
     *
     * @param val — the string to display for "no"
     */
    public void setOnNo(String val) {
        onNo = val;
    }

    /**
     * Sets the string to display for the "<b>yes</b>" answer (default null).
     *
     * @param val — the string to display for "yes"
     */
    public void setOnYes(String val) {
        onYes = val;
    }

    /**
     * Gets the maximum number of fraction digits (default -1).
     *
     * @return the maximum number of fraction digits
     */
    public int getFractionDigits() {
        return fractionDigits;
    }

    /**
     * Sets the maximum number of fraction digits (default -1 - not set).
     *
     * @param fractionDigits the maximum number of fraction digits
     */
    public void setFractionDigits(int fractionDigits) {
        this.fractionDigits = fractionDigits;
    }

    // reset the tag state
    public int doEndTag() throws JspException {
        // Tag handlers may be pooled and reused. Resetting here keeps a cached ResultSet or
        // attribute from leaking into the next use of the tag.
        init();
        return EVAL_PAGE;
    }

    // inicializace
    public void init() {
        // These values must match the field initialisers, because the constructor, doEndTag and
        // release all rely on init for the defaults.
        idName = null;
        resultId = "rs";
        type = "text";
        col = "";
        format = null;
        locale = null;
        bundle = null;
        onYes = null;
        onNo = null;
        _rs = null;
        _exceptionBody = "";
        decimalSeparator = null;
        groupingSeparator = null;
        fractionDigits = -1;
    }

    // pouze nadefinovano kvuli nastaveni do default values po pouziti tagu
    @Override
    public void release() {
        // The superclass is released first, and then the tag-specific state is returned to its
        // defaults.
        super.release();
        init();
    }
}
