/*
 * Emits the JavaScript action functions for an enclosing TableTag. The tag body becomes the body
 * of a function a_<id>, and a second function ra_<id>(id,num) calls sel_<id> and then a_<id>.
 * doStartTag checks the parent's selection flag and registers the action with it, and doAfterBody
 * takes the table id from the parent and writes both functions.
 */
package cz.drabevex.tags.table.el;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ActionTag extends BodyTagSupport {
  private String id = "table";
  private String var = "selected_row_id";


  /**
   * When the enclosing table has selection turned off, the body is skipped, so doAfterBody never
   * runs and no functions are written.
   */
  public int doStartTag() throws JspException {
    TableTag tabTag_parent = (TableTag)findAncestorWithClass(this,TableTag.class);
    if (tabTag_parent != null) {
      if (!tabTag_parent.getSelection())
          {
            return SKIP_BODY;
          }
      var=tabTag_parent.getVarName();
      // Tells the table that an action is present; this only happens when selection is on.
      tabTag_parent.setAction(true);
    }
    return EVAL_BODY_BUFFERED;
  }

  public int doEndTag() throws JspException {
    return EVAL_PAGE;
  }

  public void handleBodyContentException(Exception ex) throws JspException {
    throw new JspException("error in SelectionTag: "+ex);
  }

    // Wraps the body in the JavaScript action functions of the table.
  public void writeTagBodyContent(JspWriter out, BodyContent bodyContent) throws IOException {
      out.println("function a_"+id+"()");
      out.println("{");
      bodyContent.writeOut(out);
      bodyContent.clearBody();
      out.println("}");
      // ra_<id> first passes the row arguments to the table's sel_<id>, then runs the action
      // function.
      out.println("function ra_"+id+"(id,num)");
      out.println("{");
      out.println("sel_"+id+"(id,num);");
      out.println("a_"+id+"();");
      out.println("}");
  }


  public int doAfterBody() throws JspException {
    try
    {
      BodyContent bodyContent = getBodyContent();
      JspWriter out = bodyContent.getEnclosingWriter();

      // Without a TableTag ancestor, id keeps its current value, which starts as "table".
      TableTag tabTag_parent = (TableTag)findAncestorWithClass(this,TableTag.class);
      if (tabTag_parent != null) {
        id = tabTag_parent.getId();
        var=tabTag_parent.getVarName();
      }


      this.writeTagBodyContent(out,bodyContent);
    }
    catch (Exception ex)
         {
            handleBodyContentException(ex);
         }
    return SKIP_BODY;
  }

  public void release()
      {
        super.release();
      }

}
