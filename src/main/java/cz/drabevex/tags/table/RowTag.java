/*
 * Renders one table row as a tr element and, when the enclosing TableTag is in CSV mode, collects
 * the row's cells in a Vector that enclosed cell tags fill through getRow. That Vector becomes a
 * semicolon-separated line handed back to the table. doStartTag copies table settings and
 * registers the row id as the table's last row. doAfterBody builds the CSV line, picks the class,
 * takes the row number, advances the table's row counter, records the id in the table's Navigation
 * and writes the markup. doEndTag resets every field through init.
 */
package cz.drabevex.tags.table;

import cz.drabevex.util.csv.CSVFormat;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class RowTag extends BodyTagSupport 
{

    private String className = null;

    private String style = null;

    //Row id used for javascript events (onClick)
    private String id = null;
    
    //Ignore row - is not added to CSV even if CSV is enabled
    private boolean ignore = false;

    //Index of row
    private int _counter = 0;
    
    //Number of row
    private int _row_num = 0;
    
    //Output type flag. CSV if true.
    private boolean _csv = false;

    /**
     * Copied from the table; when set and the row has an id, a click calls rs_ followed by the
     * table id, passing the row id and number.
     */
    private boolean _selection = false;
  
    /**
     * Likewise enables a double-click handler calling ra_ followed by the table id.
     */
    private boolean _action = false;

    //Vector with row elements. Will be converter to CSV at the end of row.
    private Vector _row = null;

    private String _tid = null;
    
    private String _style = null;

    //Navigation 
    private Navigation _navigation = null;
    
    public RowTag()
    {
    }


    public int doStartTag() throws JspException 
    {
        TableTag tabTag_parent = 
            (TableTag)findAncestorWithClass(this, TableTag.class);

        if(tabTag_parent!=null) 
        {
            _tid = tabTag_parent.getId();
            
            _csv = tabTag_parent.getCsv();
    
            _selection = tabTag_parent.getSelection();
            
            _action = tabTag_parent.getAction();
            
            _row_num = tabTag_parent.getRowNum();
            
            //If in CSV do initialize row variable
            if(_csv) {
                // A Vector exists only in CSV mode; outside it _row stays null, so cell tags such
                // as NopTag add nothing.
                if(_row==null)
                    _row = new Vector();
                else
                {
                    _row.removeAllElements();
                    _counter = 0;
                }
            } 
            
            //Set as last row in table
            tabTag_parent.setLastRowId(id);
        }
  
        return EVAL_BODY_BUFFERED;
    }

    
    public int doEndTag() throws JspException 
    {
        // Clearing every attribute and _row here means an instance reused for the next row starts
        // with nothing left from the previous one.
        init();
        return EVAL_PAGE;
    }
    

    public String getId() 
    {
        return id;
    }

    
    public void setId(String value) 
    {
        id = value;
    }


    public String getClassName() 
    {
        return className;
    }

    public void setClassName(String value) 
    {
        // A blank or whitespace-only class counts as unset, so doAfterBody falls back to the
        // table's row class.
        if(value!=null && value.trim().length()==0)
            className = null;
        else
            className = value;
    }

    public String getStyle() 
    {
        return style;
    }

    public void setStyle(String value) 
    {
        style = value;
    }

    public boolean getIgnore()
    {
      return ignore;
    }

    public void setIgnore(boolean value)
    {
      ignore = value;
    }

    public boolean getCsv()
    {
        return _csv;
    }
    
    public Vector getRow() 
    {
        return _row;
    }


    /**
     *Handles any exceptions that occur
     */         
    public void handleBodyContentException(Exception ex)
        throws javax.servlet.jsp.JspException 
    {
        throw new JspException("error in RowTag: "+ex);
    }
    

    /**
     *Writes bodytext out to page.
     *Overide this to do post-processing in your tag.
     */
    public void writeTagBodyContent(javax.servlet.jsp.JspWriter out, 
        javax.servlet.jsp.tagext.BodyContent bodyContent) throws IOException 
    {
        out.print("<tr");
        
        if(_style!=null)
            out.print(" class=\""+_style+"\"");

        if(style!=null)
            out.print(" style=\""+style+"\"");
            
        if(id!=null)
        {
            out.print(" id=\"row_"+_tid+"_"+_row_num+"\"");
            
            String jsId = escapeJsString(id);
            
            if(_selection)
                out.print(" onclick=\"rs_"+_tid+"('"+jsId+"','"+_row_num+"')\"");

            if(_action)
                out.print(" ondblclick=\"ra_"+_tid+"('"+jsId+"','"+_row_num+"')\"");
        }
        
        out.print(">");
        
        bodyContent.writeOut(out);
        bodyContent.clearBody();
  
        out.print("</tr>");
    }

    
    /**
     *Encodes value as content of a javascript string literal
     *placed inside an HTML attribute.
     */
    private static String escapeJsString(String value)
    {
        StringBuffer buf = new StringBuffer(value.length());
        for(int i=0; i<value.length(); i++)
        {
            char c = value.charAt(i);
            if((c>='a' && c<='z') || (c>='A' && c<='Z') || (c>='0' && c<='9')
                || c=='_' || c=='-' || c=='.' || c==',' || c==' ')
            {
                buf.append(c);
            }
            else
            {
                String hex = Integer.toHexString(c);
                buf.append("\\u");
                // toHexString drops leading zeros, so the value is left-padded to four digits; a
                // char never exceeds 0xFFFF, so four digits always suffice.
                for(int j=hex.length(); j<4; j++)
                    buf.append('0');
                buf.append(hex);
            }
        }
        return buf.toString();
    }

    
    public int doAfterBody() throws JspException 
    {
        try {
            BodyContent bodyContent = getBodyContent();
            JspWriter out = bodyContent.getEnclosingWriter();
            String csv_row = null;
            
            TableTag tabTag_parent = 
              (TableTag)findAncestorWithClass(this, TableTag.class);
            
            _style = className;
            
            if(tabTag_parent!=null) 
            {
                _tid = tabTag_parent.getId();
                
                _csv = tabTag_parent.getCsv();
                
                _navigation = tabTag_parent.getNavigation();                
                
                // CSV start
                if(_row!=null && !ignore) 
                {
                    // Cells are copied into an array for CSVFormat.createRow. The step is skipped
                    // when CSV is off (_row is null) or the row is marked ignore.
                    String[] array = new String[_row.size()]; 
                    for(int i=0; i<_row.size(); i++)
                        array[i] = (String)_row.elementAt(i);
                  
                    csv_row = CSVFormat.createRow(array, ";", "\"");
                    tabTag_parent.addRow(csv_row);
                }

                
                // CSV end
                if(_style==null)
                    _style = tabTag_parent.getRowClass();
                
                // The row number is read before updateRowCounter runs, so the markup uses the
                // value as it stood for this row.
                _row_num = tabTag_parent.getRowNum();
                
                tabTag_parent.updateRowCounter();
                
                //Add id to navigation bar
                if(id!=null && id.length()>0)
                    _navigation.addNew(id);
            }

            // Only rows with a non-empty id are appended to the table's navigation list, in the
            // order they are rendered.
            writeTagBodyContent(out, bodyContent);
        } 
        catch (Exception ex) 
        {
            handleBodyContentException(ex);
        }
        
        return SKIP_BODY;
    }

    public void init()
    {
        className = null;
        style = null;
        id = null;
        ignore = false;
        _counter = 0;
        _row_num = 0;
        _csv = false;
        _selection = false;
        _action = false;
        _row = null;
        _tid = null;
        _style = null;
        _navigation = null;
    }

    @Override
    public void release() 
    {
        super.release();
        init();
    }
}
