/*
 * Evaluates each String attribute as an expression and writes the result back through its setter
 * before the plain TableTag's doStartTag uses it.
 */
package cz.drabevex.tags.table.el;

import cz.drabevex.tags.util.ExpressionUtil;

import javax.servlet.jsp.JspException;

/**
 * The el table tag: cz.drabevex.tags.table.TableTag with its String attributes evaluated.
 */
public class TableTag extends cz.drabevex.tags.table.TableTag {

    private String prevTableId = null;

    @Override
    public int doStartTag() throws JspException {
        // An attribute that is not given stays null; one whose expression gives null throws
        // NullAttributeException.
        setId(eval("id", getId()));
        setClassName(eval("className", getClassName()));
        setStyle(eval("style", getStyle()));
        setVarName(eval("varName", getVarName()));
        setEvenRowClass(eval("evenRowClass", getEvenRowClass()));
        setOddRowClass(eval("oddRowClass", getOddRowClass()));
        setSelectedRowClass(eval("selectedRowClass", getSelectedRowClass()));
        // The raw prevTableId lives in this class's field because the overridden setter captures
        // it; super's setter receives the evaluated value.
        super.setPrevTableId(eval("prevTableId", prevTableId));
        return super.doStartTag();
    }

    @Override
    public void setPrevTableId(String value) {
        prevTableId = value;
    }

    @Override
    public void init() {
        super.init();
        prevTableId = null;
    }

    private String eval(String attribute, String expression) throws JspException {
        return ExpressionUtil.evalString("table", attribute, expression, this, pageContext);
    }
}
