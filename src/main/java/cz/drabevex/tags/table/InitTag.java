/*
 * Emits a hidden table row holding a script block that declares JavaScript variables named after
 * this tag's attributes and the enclosing table's id. doStartTag passes the variable name to the
 * parent TableTag and marks the table as initialised. doAfterBody then takes the table's id and
 * writes the script, with the tag body placed after the declarations.
 */
package cz.drabevex.tags.table;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * InitTag is used for initialization of selected_row_id javascript
 * variable.
 *
 */
public class InitTag extends BodyTagSupport 
{
    /**
     * Used in the generated variable names when no enclosing TableTag is found; otherwise
     * doAfterBody replaces it with the table's id.
     */
    private String id = "table";
    
    private String var = "selected_row_id";
    
    private String rowId = null;

    private String val = "";

    private String charset = null;
    
    private int size = 1;
    
    public InitTag()
    {
    }

    public int doStartTag() throws JspException 
    {
        TableTag tabTag_parent = 
            (TableTag)findAncestorWithClass(this, TableTag.class);
        
        if(tabTag_parent!=null)
        {
            // Runs before the body is evaluated, so the table knows the variable name before any
            // of its rows are rendered.
            tabTag_parent.setVarName(var);
            tabTag_parent.setInit(true);
        }
        
        return EVAL_BODY_BUFFERED;
    }
    
    public int doEndTag() throws JspException 
    {
        return EVAL_PAGE;
    }
    
    public String getVar() 
    {
        return var;
    }
    
    public void setVar(String value) 
    {
        var = value;
    }
    
    public void setSize(int value)
    {
      size = value;
    }
    
    public int getSize()
    {
      return size;
    }

    public String getRowId() 
    {
        return rowId;
    }
    
    public void setRowId(String value) 
    {
        rowId = value;
    }

    public String getValue() 
    {
        return val;
    }
    
    public void setValue(String value) 
    {
        val = value;
    }
    
    
    public String getCharset() 
    {
        return charset;
    }
    
    public void setCharset(String value) 
    {
        charset = value;
    }
    
    /**
     *Handles any exceptions that occur
     */         
    public void handleBodyContentException(Exception ex)
    throws javax.servlet.jsp.JspException 
    {
        throw new JspException("error in InitTag: "+ex);
    }
    
    /**
     *Writes bodytext out to page.
     *Overide this to do post-processing in your tag.
     */
    public void writeTagBodyContent(javax.servlet.jsp.JspWriter out, 
        javax.servlet.jsp.tagext.BodyContent bodyContent) throws IOException 
    {
        // Wrapping the script in a row hidden with display: none lets it sit inside the table
        // markup without showing a visible cell.
        out.print("<tr style=\"display: none;\"><td><script type=\"text/javascript\"");
        if(charset!=null)
            out.print(" charset=\""+charset+"\"");
        out.print(">");
        // The script text is enclosed in <!-- and //--> so it sits inside an HTML comment.
        out.println("<!--");
        // Example: var "selected_row_id", value "5" and table id "t1" produce var
        // selected_row_id='5'; var srn_t1=''; var p_cl_t1; and the value is inserted between the
        // single quotes exactly as given.
        out.println("var "+var+"='"+val+"';");
        out.println("var srn_"+id+"='';");
        if(rowId!=null) 
            out.println("var " + rowId + "='';");
            
        out.println("var p_cl_"+id+";");
        
        bodyContent.writeOut(out);
        bodyContent.clearBody();
        
        out.println("//--></script></td></tr>");
    }
    
  public int doAfterBody() throws JspException 
  {
    try {
      BodyContent bodyContent = getBodyContent();
      JspWriter out = bodyContent.getEnclosingWriter();
          
      TableTag tabTag_parent = 
        (TableTag)findAncestorWithClass(this, TableTag.class);
      
      if(tabTag_parent!=null)
        id = tabTag_parent.getId();
      
      writeTagBodyContent(out, bodyContent);
    } 
    catch (Exception ex) 
    {
      handleBodyContentException(ex);
    }
        
    return SKIP_BODY;
  }
  
  @Override
  public void release() 
  {
    super.release();
    
    // Only rowId, val, charset and size go back to their defaults here; var and id keep their
    // current values.
    rowId = null;
    val = "";
    charset = null;
    size = 1;
  }
}
