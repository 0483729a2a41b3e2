/*
 * Generates the client-side selection script for an enclosing TableTag. doStartTag takes the
 * variable name and selected-row class from the ancestor table and marks the table as having a
 * selection. doStartTag also takes an optional row-id variable from an InitTag ancestor.
 * doAfterBody copies the table id and writes three JavaScript functions to the enclosing writer:
 * s_<id> wraps the buffered body, sel_<id>(id,num) moves the highlight and records the choice, and
 * rs_<id> calls both. doEndTag then restores the defaults.
 */
package cz.drabevex.tags.table;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class SelectionTag extends BodyTagSupport{
  
  /**
   * Suffix for every generated function, global and element name; doAfterBody replaces it with the
   * ancestor table's id before writing.
   */
  private String id = "table";
  private String var = "selected_row_id";
  /**
   * Name of a page variable that, when an InitTag ancestor supplies it, is assigned the DOM id of
   * the selected row.
   */
  private String rowId = null;
  private String selectionStyle = "selection";
  private boolean _highlight = true;
  
  @Override
  public int doStartTag() throws JspException {
    TableTag tabTag_parent = (TableTag)findAncestorWithClass(this, TableTag.class);
    if(tabTag_parent != null){
      // If the table is not flagged init, the body is skipped, so doAfterBody never runs and no
      // script is written for this tag.
      if(!tabTag_parent.getInit())
        return SKIP_BODY;
      this.var = tabTag_parent.getVarName();
      // Lets the table's auto-select script call rs_<id>, which this tag defines.
      tabTag_parent.setSelection(true);
      this.selectionStyle = tabTag_parent.getSelectedRowClass();
    }
    
    InitTag init_parent   = (InitTag)findAncestorWithClass(this, InitTag.class);
    if(init_parent != null){
      rowId            = init_parent.getRowId();
    }
    // Buffering keeps the body out of the page so writeTagBodyContent can place it inside the
    // s_<id> function.
    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doEndTag() throws JspException {
    // Fields are reset here so a reused handler starts from the defaults on its next use.
    init();
    return EVAL_PAGE;
  }
  
  public void handleBodyContentException(Exception ex) throws JspException {
    throw new JspException("error in SelectionTag: " + ex);
  }
    
  public void writeTagBodyContent(JspWriter out, BodyContent bodyContent) throws IOException{
    out.println("function s_"+this.id+"()"); 
    out.println("{");     
    bodyContent.writeOut(out);
    // Cleared after copying so the same text is not written again.
    bodyContent.clearBody();
    out.println("}");      
    out.println("function sel_"+this.id+"(id,num)");
    out.println("{");
    
    // The script reads srn_<id> and p_cl_<id> as page globals, which are not declared here. For id
    // "orders" and num 3 it restores the old class on the previously selected row, saves
    // row_orders_3's class and applies selectionStyle.
    if(_highlight){    
      out.println("if (srn_"+this.id+"!='')");
      out.println("{");
      //restore previous row class
      out.println("var p_row = document.getElementById('row_"+this.id+"_'+srn_"+this.id+");");
      out.println("p_row.className = p_cl_"+this.id+";");
      out.println("}");
      //remember old row class and set new one
      out.println("var row = document.getElementById('row_"+this.id+"_'+num);");
      out.println("p_cl_"+this.id+" = row.className;");
      out.println("row.className = '"+this.selectionStyle+"';");
    }     
    out.println("srn_"+this.id+"=num;");
    
    // With rowId "r" and id "orders", this emits r='row_orders_'+num;.
    if(this.rowId != null)    
      out.println(this.rowId + "=" +"'row_"+this.id+"_'+num;");
  
    out.println(this.var+"=id;");        
    out.println("}");                     
    out.println("function rs_"+this.id+"(id,num)");
    out.println("{");
    out.println("sel_"+this.id+"(id,num);");
    out.println("s_"+this.id+"();");      
    out.println("}");
  }
  
  public int doAfterBody() throws JspException {
    try {
      BodyContent bodyContent = getBodyContent();
      JspWriter out = bodyContent.getEnclosingWriter();

      TableTag tabTag_parent = (TableTag)findAncestorWithClass(this, TableTag.class);
    
      //InitTag needs to know table ID
      if(tabTag_parent != null){
        this.id = tabTag_parent.getId();
        this.var = tabTag_parent.getVarName();
      }
      
      writeTagBodyContent(out, bodyContent);            
        
    } catch (Exception ex) {
      handleBodyContentException(ex);
    }
    // The body is evaluated once.
    return SKIP_BODY;
  }    
  
  public void init(){
    this.id = "table";
    this.var = "selected_row_id";
    this.rowId = null;
    this.selectionStyle = "selection";
    this._highlight = true;
  } 
  
  public void release(){
    super.release();
    init();    
  }  
}
