package cz.drabevex.tags.table;

import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class HeadingTag extends BodyTagSupport 
{

  private String className = null;

  private String style = null;

  private String _style = null;
    
  private String _tid = null;
    
  //Image for active descending sorted column
  private String descActiveImg = "/images/do.gif";

  //Image for descending sorted column
  private String descImg = "/images/dn.gif"; 

  //Image for active ascending sorted column
  private String ascActiveImg = "/images/uo.gif"; 

  //Image for ascending sorted column
  private String ascImg = "/images/un.gif"; 

  //Alt for descending sorted column
  private String descAlt = ""; 

  //Alt for ascending sorted column
  private String ascAlt = ""; 


  //Sort given columns in table
  private boolean sortColumns = false;

  //Sorting of multiple columns is disabled by default
  private boolean sortMulti = false;

  //Table head of table
  private String title = null;

  //Heading columns sorted
  private TreeMap sortHeaders = new TreeMap();
    
  public HeadingTag()
  {
  }
    
  public int doStartTag() throws JspException 
  {

    HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
      
    //Prefix the context path to the default active descending image
    if(descActiveImg.equals("/images/do.gif")) descActiveImg = req.getContextPath()+descActiveImg;

    //Prefix the context path to the default descending image
    if(descImg.equals("/images/dn.gif")) descImg = req.getContextPath()+descImg; 

    //Prefix the context path to the default active ascending image
    if(ascActiveImg.equals("/images/uo.gif")) ascActiveImg = req.getContextPath()+ascActiveImg; 

    //Prefix the context path to the default ascending image
    if(ascImg.equals("/images/un.gif")) ascImg = req.getContextPath()+ascImg; 

    TableTag tabTag_parent = 
      (TableTag)findAncestorWithClass(this, TableTag.class);

    if(tabTag_parent!=null) 
      _tid = tabTag_parent.getId();

    return EVAL_BODY_BUFFERED;
  }

    
  public int doEndTag() throws JspException 
  {
    init();
    return EVAL_PAGE;
  }
    
  public String getClassName() 
  {
    return className;
  }
    
  public void setClassName(String value) 
  {
    if(value!=null && value.length()==0)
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
    
  public boolean getSortColumns()
  {
    return sortColumns;
  }
    
  public void setSortColumns(boolean value)
  {
    sortColumns = value;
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
      out.print("<thead");

      if(_style!=null)
        out.print(" class=\""+_style+"\"");

      if(style!=null)
        out.print(" style=\""+style+"\"");
        
      if(title!=null)
        out.print(" title=\""+title+"\"");
            
      out.print(">");
        
      bodyContent.writeOut(out);
      bodyContent.clearBody();
  
      out.print("</thead>");
    }

  public int doAfterBody() throws JspException 
  {
      
    try 
    {
      BodyContent bodyContent = getBodyContent();
      JspWriter out = bodyContent.getEnclosingWriter();
          
      TableTag tabTag_parent = 
        (TableTag)findAncestorWithClass(this, TableTag.class);

      _style = className;
          
      if(tabTag_parent!=null)
      {
        _tid = tabTag_parent.getId();
        
        TreeMap sortFields = tabTag_parent.getSortFields();
        String sortFieldsID = tabTag_parent.getSortFieldsID();
          
        if(sortFields!=null && sortFields.size()>0)
        {
          StringBuffer buf = new StringBuffer(100);
            
          Iterator it = sortFields.values().iterator();
          while(it.hasNext())
          {
            buf.append((String)it.next());
            if(it.hasNext())
              buf.append(",");
          }
          pageContext.setAttribute(
            sortFieldsID, buf.toString());
        }  
      }

      //Ordering in title
      if(title!=null)
      {
        int pos = title.indexOf("{ordering}");
        if(pos!=-1)
        {
          title = title.substring(0, pos) + 
            getOrdering() + 
            title.substring(pos+"{ordering}".length());
        }
      }
        
      writeTagBodyContent(out, bodyContent);
    } 
    catch (Exception ex) 
    {
      handleBodyContentException(ex);
    }
        
    return SKIP_BODY;
  }

  /**
   *Image for active ascending. Default value - /images/uo.gif
   */
  public String getAscActiveImg() 
  {
    return ascActiveImg;
  }
    
  public void setAscActiveImg(String ascActiveImg) 
  {
    this.ascActiveImg = ascActiveImg;
  }


  public String getDescActiveImg() 
  {
    return descActiveImg;
  }
    
  public void setDescActiveImg(String descActiveImg) 
  {
    this.descActiveImg = descActiveImg;
  }
    
  /**
   *Alt text for ascending sorted column. Default value - empty
   */
  public String getAscAlt() 
  {
    return ascAlt;
  }
    
  public void setAscAlt(String ascAlt) 
  {
    this.ascAlt = ascAlt;
  }
    
  /**
   *Alt text for descending sorted column. Default value - empty
   */
  public String getDescAlt() 
  {
    return descAlt;
  }
    
  public void setDescAlt(String descAlt) 
  {
    this.descAlt = descAlt;
  }

    
  /**
   *Image for ascending. Default value - /images/un.gif
   */
  public String getAscImg() 
  {
    return ascImg;
  }
    
  public void setAscImg(String ascImg) 
  {
    this.ascImg = ascImg;
  }

  /**
   *Image for descending. Default value - /images/dn.gif
   */
  public String getDescImg() 
  {
    return descImg;
  }
    
  public void setDescImg(String descImg) 
  {
    this.descImg = descImg;
  }
    
  /**
   *Flag for processing multiple sorted columns.
   */
  public boolean isSortMulti()
  {
    return sortMulti;
  }
    
  public void setSortMulti(boolean sortMulti)
  {
    this.sortMulti = sortMulti;
  }
    
    
  /**
   * Return title for table head
   */ 
  public String getTitle()
  {
    return title;
  }
    
  /**
   * Set title for table head
   */ 
  public void setTitle(String title)
  {
    this.title = title;
  }

  public void addTitleElement(int pos, String header, boolean desc)
  {
    if(header!=null)
      sortHeaders.put(new Integer(pos), 
        header+" "+(desc?descAlt:ascAlt));
  }
  
  private String getOrdering()
  {
    StringBuffer buf = new StringBuffer();
    Iterator it = sortHeaders.values().iterator();
    while(it.hasNext())
    {
      buf.append((String)it.next());
      if(it.hasNext())
        buf.append(", ");
    }
    return buf.toString();
  }
  
  public void init()
  {
    className = null;
    style = null;
    _style = null;
    _tid = null;
    descActiveImg = "/images/do.gif";
    descImg = "/images/dn.gif"; 
    ascActiveImg = "/images/uo.gif"; 
    ascImg = "/images/un.gif";
    descAlt = ""; 
    ascAlt = ""; 
    sortColumns = false;
    sortMulti = false;
    title = null;
    sortHeaders.clear();
  }

  @Override
  public void release() 
  {
    super.release();
    init();
  }
}
