/*
 * Finds byte offsets in a log file by date or by line number, using binary search over a
 * RandomAccessFile opened from the entity's file name. Each search method opens the file into the
 * shared field and probes positions through getFirstTimestampInRange or getFirstLineInRange. Those
 * helpers read through the same field, so they need it open. Dates in lines are recognised through
 * the MatchDates singleton, and results come back in the Timestamp and LineOffset holders.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.util.Date;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.type.DateFormatType;

public class RandomFileReader
{
  /**
   * Each search method opens this anew. The range helpers then seek and read on it.
   */
  private RandomAccessFile file;
  private FileEntity       entity;


  public RandomFileReader(FileEntity entity)
  {
    this.entity = entity;

  }

  /**
   * Returns the offset of the first timestamp after the given offset that is
   * later than the given date, or 0 if there is none.
   */
  public long getNextHigherTimestampOffset(Date d, long offset)
                                    throws IOException
  {
    
    file = new RandomAccessFile(entity.getFileName(), "r");
    long high;
    high = file.length();
    file.seek(offset);
    // offset need not be at a line start, so the first line read may be a fragment.
    Timestamp first = getFirstTimestampInRange( offset, high);
    if(first.getDate() == null)
    {
      file.close();
      return 0;
    }
    Timestamp next = first;
    // Each probe resumes at the file pointer, which sits just past the previous match. The scan
    // therefore moves forward one dated line at a time until a date strictly later than d appears
    // or no dated line remains.
    while( next.getDate() != null && d.compareTo(next.getDate()) >= 0)
    {
      next = getFirstTimestampInRange( file.getFilePointer(), high);
    }
    file.close();
    if(next.getDate() != null)
    {
      Output.printTrace("Next higher timestamp : "+ next.getDate(),
                        3);
      return next.getOffset();
    }
    return 0;
  }
  
  /**
   * Returns the start offset of a line dated exactly d. If a probe finds no date, or repeats the
   * previous date, it returns the offset of the last dated line probed. It returns -1 when the
   * range collapses, as for an empty file where the loop never runs.
   */
  public long binarySearch(Date d)
                    throws IOException
  {
    Output.printTrace("Doing binary search for " + d,
                      3);
    file = new RandomAccessFile(entity.getFileName(), "r");
    long low, high, mid;
    low = 0;
    high = file.length();
    long highOffset = -1;
    Date lastDate = null;

    while (low < high)
    {
      // mid usually lands inside a line, so the probe's first line can be a fragment.
      mid = (low + high) / 2;
      Timestamp tMid = getFirstTimestampInRange(mid, high);
      Date dateFound = tMid.getDate();
      if(null==dateFound)
      {
        // With more than 64 bytes between low and mid, the undated upper part is dropped. With 64
        // or fewer, the chunk starting at low is scanned instead.
        if((mid-low)>64)
        {
          //The timestamp could be on the first half of the file.. so ignore the second half
          high = mid;
          continue;
        }
        //Start looking from the beginning of the chunk
        tMid = getFirstTimestampInRange(low, low+64);
        dateFound = tMid.getDate();
        if (dateFound != null && lastDate != null)
        {
          /*To break out of infinite loop when low is being given the mid 
           * but the date is not being changed also when there is a date but no line 
           * with a higher date is found */
          if(dateFound.compareTo(lastDate)==0)
          {
            file.close();
            return highOffset;
          }
          
        }
      }
      
      if (dateFound != null)
      {

          highOffset = tMid.getOffset();
          Output.printTrace("dateFound ---->>> " + dateFound + " " + highOffset,
                            3);
          lastDate = dateFound;
          if (dateFound.before(d))
          {
            low = mid;
            continue;
          }
          else if (dateFound.after(d))
          {
            high = mid;
          }
          else
          {
            file.close();
            return highOffset;
          }
      }
      else
      {
        file.close();
        return highOffset;
      }
    }

    file.close();
    return -1;
  }

  /**
   * Returns the first line from curLow that carries a date, with the offset where that line
   * starts; date stays null if there is none. A line whose end passes curHigh is read but not
   * examined. The format from the first non-null search result is reused for later lines of this
   * call.
   */
  public Timestamp getFirstTimestampInRange(long curLow, long curHigh)
                               throws IOException
  {
    Output.printTrace("In getFirstTimestampInRange for start:" + curLow +
                      " end:" + curHigh, 3);
    Timestamp t = new Timestamp();
    long matchOffset = -1;
    file.seek(curLow);
    MatchDates md = MatchDates.getInstance();
    DateFormatType dft = null;
    Date dateNew = null;
    Date dateFound = null;
    String line;
    // dateFound == null is tested before readLine, so on return after a match the pointer is just past
    // the matched line.
    while ( dateFound == null &&
          (line = file.readLine()) != null &&
          file.getFilePointer() <= curHigh &&
          file.getFilePointer() <= file.length())
    {
      long offset = file.getFilePointer();
      Output.printTrace("Line:" + line + " offset:" + offset,
                        3);
      DateSearchResult result = null;
      if (dft != null)
      {
        // Reuse the format found on the first match
        result = md.searchReuseFormat(line, dft);
      }
      else
      {
        //Looking for first match
        result = md.searchForDate(line, entity);
        if (result != null)
        {
          dft = result.getDft();
        }
      }
      if(result!=null)
        dateFound = result.getDateFound();
      else
        dateFound=null;
      
      if (dateFound != null)
      {
        matchOffset = offset;
        dateNew = dateFound;
      }
      if (dateNew != null)
      {
        t.setDate(dateNew);
        // For a line ending in one newline byte this is its start. A 20-character line read from
        // offset 40 leaves the pointer at 61, and 61 - 20 - 1 = 40.
        t.setOffset(matchOffset -
                    line.length() - 1);
      }
    }
    return t;
  }

  /**
   * Searches for the offset reached after lineNumber line terminators. It returns the offset of
   * the last line probed with a count above 0, or -1 if there was none. Errors are printed, not
   * thrown, and the file is closed in every case.
   */
  public long binarySearch(long lineNumber)
                    throws IOException
  {
    Output.printTrace("Doing binary search for " +entity.getFileName()+ " at line : "+lineNumber,
                      3);
    long low, high, mid;
    low = 0;
    long offset = -1;
    try
    {
      file = new RandomAccessFile(entity.getFileName(), "r");
      high = file.length();
      while (low <= high)
      {
        mid = (low + high) / 2;
        LineOffset lineOffset = getFirstLineInRange(mid, high);
        long curLine = lineOffset.getLine();
        // A count of 0 means no line ended between mid and high, which ends the search.
        if (curLine > 0)
        {
          offset = lineOffset.getOffset();
          Output.printTrace("line ---->>> " + curLine + " " + offset, 3);
          if (curLine < lineNumber)
          {
            low = mid;
          }
          else if (curLine > lineNumber)
          {
            high = mid;
          }
          else
            break;
        }
        else
          break;
      }

    }
    catch (Exception e)
    {
      Output.print("RandomFileReader : Exception in binarySearch: "+e.getMessage());
    }
    finally
    {
      if (file != null)
        file.close();
    }
    return offset;
  }

  public LineOffset getFirstLineInRange(long curLow, long curHigh)
                               throws IOException
  {

    LineOffset lo = new LineOffset();
    long lineMatch = -1;
    long matchOffset = -1;
    file.seek(curLow);

    long lineFound = -1;
    String line;
    while ( (line = file.readLine()) != null &&
          file.getFilePointer() <= curHigh &&
          lineFound == -1)
    {
      long offset = file.getFilePointer();
      LineNumberReader lin = new LineNumberReader(new FileReader(new File(entity.getFileName())));
      lin.skip(offset);
      lineFound = lin.getLineNumber();
      lin.close();
      Output.printTrace("getFirstLineInRange: " +
                        curLow + ":" + curHigh, 3);
      Output.printTrace("getFirstLineInRange: " +
                        lineFound, 3);
      if (lineFound != -1)
      {

        lineMatch = lineFound;
        matchOffset = offset;
        lo.setLine(lineMatch);
        lo.setOffset(matchOffset);
      }
    }
    return lo;

  }

  public void closeFile()
  {
    try
    {
      if(file != null)
        file.close();
    }
    catch (IOException e)
    {
    }
  }


  /**
   * Result of a timestamp probe: a null date means no dated line was found, and offset then stays
   * 0.
   */
  private class Timestamp
  {
    private Date date;
    private long offset;

    public Timestamp()
    {
    }

    public void setDate(Date date)
    {
      this.date = date;
    }

    public Date getDate()
    {
      return date;
    }

    public void setOffset(long offset)
    {
      this.offset = offset;
    }

    public long getOffset()
    {
      return offset;
    }
  }

  private class LineOffset
  {
    private long line;
    private long offset;

    public LineOffset()
    {
    }

    public void setLine(long line)
    {
      this.line = line;
    }

    public long getLine()
    {
      return line;
    }

    public void setOffset(long offset)
    {
      this.offset = offset;
    }

    public long getOffset()
    {
      return offset;
    }
  }

}
