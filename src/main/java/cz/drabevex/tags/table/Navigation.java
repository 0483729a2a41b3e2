/*
 * Keeps an ordered list of record ids seen in a listing, plus the id of the record currently
 * shown, and answers what lies before and after it. Ids are appended with setNew or addNew, and
 * the current one is chosen with setCurrent. getNext and getPrev step one place from the first
 * occurrence of current in the list. The numbered variants split an id on commas and pick one
 * field, so a composite key such as "7,A,9" can be read part by part. Custom writeObject and
 * readObject store the current id and the list as UTF strings.
 */
package cz.drabevex.tags.table;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

public class Navigation implements Serializable
{
    //Vector with viewed records
    private Vector records = new Vector(100);
    
    //Current record
    private String current = null;
    
    //Indicate if there is something next in viewed records
    public boolean isHasNext() 
    {
        // The position comes from indexOf, so with duplicate ids the first occurrence decides.
        // Example: records [a,b,c] with current b give index 1 < 2, so true; current c gives 2,
        // which is not < 2, so false.
        if(current!=null && records.indexOf(current)!=-1)
        {
            if(records.indexOf(current)<(records.size()-1))
                return true;
            else
                return false;
        }
        else
            return false;
    }
    
    //Indicate if there is something prev in viewed records
    public boolean isHasPrev() 
    {
        if(current!=null) 
        {
            // No separate -1 check is needed: a current id missing from the list gives indexOf -1,
            // which is not greater than 0.
            if(records.indexOf(current)>0)
                return true;
            else
                return false;
        }
        else
            return false;
    }
    
    //Get record next to the current one (the current one when there is none)
    public String getNext() 
    {
        // At the end of the list, or when current is not in it, current itself is returned
        // (possibly null) instead of an out-of-range lookup.
        if(isHasNext()) 
        {
            int idx = records.indexOf(current);
            return (String)records.get(idx+1);
        }
        else
            return current;
    }
    
    /**
     * Text before the first comma of getNext, or the whole id when it has no comma; "7,A,9" gives
     * "7".
     */
    public String getNext1()
    {
      String id = getNext();
      if(id!=null && id.indexOf(",")!=-1)
        return id.substring(0, id.indexOf(","));
      else 
        return id;
    }
 
    /**
     * Second comma-separated field of getNext, or the whole id when it has no comma: "7,A,9" gives
     * "A", "7,A" gives "A" and "7" gives "7".
     */
    public String getNext2()
    {
      String id = getNext();
      if(id!=null && id.indexOf(",")!=-1)
      {
        id = id.substring(id.indexOf(",")+1);
        if(id.indexOf(",")!=-1)
          return id.substring(0, id.indexOf(","));  
        else 
          return id;
      }
      else 
        return id;
    }
    
    /**
     * Each level strips one leading field and stops early when no comma remains, so a shorter id
     * yields its last field: "7,A,9" gives "9" and "7,A" gives "A".
     */
    public String getNext3()
    {
      String id = getNext();
      if(id!=null && id.indexOf(",")!=-1)
      {
        id = id.substring(id.indexOf(",")+1);
        if(id.indexOf(",")!=-1)
        {
          id = id.substring(id.indexOf(",")+1);
          if(id.indexOf(",")!=-1)
            return id.substring(0, id.indexOf(","));  
          else 
            return id;
        }
        else 
          return id;
      }
      else 
        return id;
    }
    
    
    /**
     * Same fallback for the fourth field: "7,A,9" strips "7" and "A", finds no comma in "9" and
     * returns "9".
     */
    public String getNext4()
    {
      String id = getNext();
      if(id!=null && id.indexOf(",")!=-1)
      {
        id = id.substring(id.indexOf(",")+1);
        if(id.indexOf(",")!=-1)
        {
          id = id.substring(id.indexOf(",")+1);
          if(id.indexOf(",")!=-1)
          {
            id = id.substring(id.indexOf(",")+1);
            if(id.indexOf(",")!=-1)
              return id.substring(0, id.indexOf(","));  
            else 
              return id;
          }
          else 
            return id;
        }
        else 
          return id;
      }
      else 
        return id;
    }
    
    //Get record previous to the current one (the current one when there is none)
    public String getPrev() 
    {
        // Mirror of getNext: at the start of the list, or when current is absent, current itself
        // is returned.
        if(isHasPrev()) 
        {
            int idx = records.indexOf(current);
            return (String)records.get(idx-1);
        }
        else
            return current;
    }
    
    /**
     * getPrev1 to getPrev4 apply the same comma-field extraction as getNext1 to getNext4, only to
     * the result of getPrev.
     */
    public String getPrev1()
    {
      String id = getPrev();
      if(id!=null && id.indexOf(",")!=-1)
        return id.substring(0, id.indexOf(","));
      else 
        return id;
    }
    
    public String getPrev2()
    {
      String id = getPrev();
      if(id!=null && id.indexOf(",")!=-1)
      {
        id = id.substring(id.indexOf(",")+1);
        if(id.indexOf(",")!=-1)
          return id.substring(0, id.indexOf(","));  
        else 
          return id;
      }
      else 
        return id;
    }
   
    
    public String getPrev3()
    {
      String id = getPrev();
      if(id!=null && id.indexOf(",")!=-1)
      {
        id = id.substring(id.indexOf(",")+1);
        if(id.indexOf(",")!=-1)
        {
          id = id.substring(id.indexOf(",")+1);
          if(id.indexOf(",")!=-1)
            return id.substring(0, id.indexOf(","));
          else 
            return id;
        }
        else 
          return id;
      }
      else 
        return id;
    }
   
    
    public String getPrev4()
    {
      String id = getPrev();
      if(id!=null && id.indexOf(",")!=-1)
      {
        id = id.substring(id.indexOf(",")+1);
        if(id.indexOf(",")!=-1)
        {
          id = id.substring(id.indexOf(",")+1);
          if(id.indexOf(",")!=-1)
          {
            id = id.substring(id.indexOf(",")+1);
            if(id.indexOf(",")!=-1)
              return id.substring(0, id.indexOf(","));  
            else 
              return id;
          }
          else 
            return id;
        }
        else 
          return id;
      }
      else 
        return id;
    }
    
    //Clear navigation bar
    public void setClear(boolean clr) 
    {
        // The argument is ignored, so setting this property to any value empties the list; current
        // is left unchanged.
        records.clear();
    }
    
    //Clear navigation bar
    public void clear() 
    {
        records.clear();
    }
    
    //Add new record.
    public void setNew(String val) 
    {
        // Duplicates are accepted; navigation then works from the first copy.
        records.add(val);
    }
    
    //Alias for setNew
    public void addNew(String val) 
    {
        records.add(val);
    }
    
    //Set as current record.
    public void setCurrent(String val) 
    {
        // The id does not have to be in the list; if it isn't, isHasNext and isHasPrev both report
        // false.
        current = val;
    }
    
    //Get current 
    public String getCurrent() 
    {
        return current;
    }
    
    /**
     * getCurrent1 to getCurrent4 use the same field extraction on the current id.
     */
    public String getCurrent1()
    {
      String id = getCurrent();
      if(id!=null && id.indexOf(",")!=-1)
        return id.substring(0, id.indexOf(","));
      else 
        return id;
    }
    
    public String getCurrent2()
    {
      String id = getCurrent();
      if(id!=null && id.indexOf(",")!=-1)
      {
        id = id.substring(id.indexOf(",")+1);
        if(id.indexOf(",")!=-1)
          return id.substring(0, id.indexOf(","));
        else 
          return id;
      }
      else 
        return id;
    }
    
    public String getCurrent3()
    {
      String id = getCurrent();
      if(id!=null && id.indexOf(",")!=-1)
      {
        id = id.substring(id.indexOf(",")+1);
        if(id.indexOf(",")!=-1)
        {
          id = id.substring(id.indexOf(",")+1);
          if(id.indexOf(",")!=-1)
            return id.substring(0, id.indexOf(","));  
          else 
            return id;
        }
        else 
          return id;
      }
      else 
        return id;
    }
    
    public String getCurrent4()
    {
      String id = getCurrent();
      if(id!=null && id.indexOf(",")!=-1)
      {
        id = id.substring(id.indexOf(",")+1);
        if(id.indexOf(",")!=-1)
        {
          id = id.substring(id.indexOf(",")+1);
          if(id.indexOf(",")!=-1)
          {
            id = id.substring(id.indexOf(",")+1);
            if(id.indexOf(",")!=-1)
              return id.substring(0, id.indexOf(","));  
            else 
              return id;
          }
          else 
            return id;
        }
        else 
          return id;
      }
      else 
        return id;
    }
    
    
    
    /**
     * Serialize class instance
     */ 
    private void writeObject(ObjectOutputStream out) throws IOException 
    {
        //serialize current record
        if(current!=null)
        {
            out.writeUTF(current);
        }
        else
        {
            // A null current is written as an empty string, and readObject turns an empty string
            // back into null, so an empty current id comes back as null.
            out.writeUTF("");
        }
        
        //serialize number of records
        out.writeInt(records.size());
        
        //serialize records
        for(int i=0; i<records.size(); i++)
        {
            String val = (String)records.get(i);
            out.writeUTF(val);
        }
    }
    
    /** 
     * Deserlize class instance
     */             
    private void readObject(ObjectInputStream in) 
        throws IOException, ClassNotFoundException 
    {
        //deserialize current record
        current = in.readUTF();
        if(current.length()==0)
            current=null;
        
        //deserialize number of records
        int sz = in.readInt();
        
        // Fields are read in exactly the order writeObject wrote them: current, count, then that
        // many strings. Changing either method alone breaks reading instances serialized earlier.
        records = new Vector(sz);
        
      //deserialize records
      for(int i=0; i<sz; i++)
      {
          String val = in.readUTF();
          records.add(val);
      }
    }
}
