/*
 * Edit operations on a PointList, each with execute and undo. The row commands share a clipboard
 * Vector passed in by the caller. Delete keeps clones of the removed points and the point numbers
 * of every point so undo can put them back. Cut adds clipboard filling on top of delete, Copy only
 * fills the clipboard and is marked not undoable, and Paste appends clones of the clipboard. Cell
 * edits swap in clones of the before or after Point.
 */
package mellezo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * All edit commands
 */

public class Commands
{
  public enum EditCommandId
  {
    UNDO,
    REDO,
    COPY,
    PASTE,
    CUT,
    DELETE;
  }

  public abstract static class AbstractCommand
  {
    protected PointList list;
    /**
     * True by default; CopyRowsCommand is the only command here that sets it to false.
     */
    protected boolean undoable = true;

    public AbstractCommand(PointList aList)
    {
      list = aList;
    }

    public abstract void execute();

    public abstract void undo();
  }

  public abstract static class AbstractRowCommand extends AbstractCommand
  {
    protected Vector<Point> clip;   // list of points placed on a clipboard
    
    public AbstractRowCommand(PointList aList, Vector<Point> aClip)
    {
      super(aList);
      clip = aClip;
    }
  }

  public abstract static class AbstractCellCommand extends AbstractCommand
  {
    protected int row;  // index of the row to change

    public AbstractCellCommand(PointList aList, int aRow)
    {
      super(aList);
      row = aRow;
    }
  }

  public static class DeleteRowsCommand extends AbstractRowCommand
  {
    /**
     * Must be valid indices into list.getPoints() when execute runs.
     */
    protected int[] rows; // row indices of the points in the point list

    protected List<Point> points = new ArrayList<>();  // deleted points
    protected Map<Point, Integer> oldPointNos = new HashMap<>();  // point numbers BEFORE deletion

    public DeleteRowsCommand(PointList aList, int[] aRows, Vector<Point> aClip)
    {
      super(aList, aClip);
      rows = aRows;
    }

    @Override
    public void execute()
    {
      points.clear();
      for (int idx : rows)
      {
        // Clones are taken before deletion, so later changes to the list cannot alter the saved
        // copies that undo restores.
        points.add(list.getPoints().get(idx).clone());
      }
      oldPointNos.clear();
      // Records the number of every point, not only the deleted ones, and undo passes this whole
      // map to undeletePoints.
      for (var p : list.getPoints())
      {
        oldPointNos.put(p, p.no);
      }
      list.deletePoints(rows, false);
    }

    @Override
    public void undo()
    {
      list.undeletePoints(rows, oldPointNos, points.toArray(new Point[0]));
    }
  }

  public static class CutRowsCommand extends DeleteRowsCommand
  {
    public CutRowsCommand(PointList aList, int[] aRows, Vector<Point> aClip)
    {
      super(aList, aRows, aClip);
    }

    @Override
    public void execute()
    {
      super.execute();
      // The clipboard is replaced, not appended to, and is filled with fresh clones so it never
      // shares objects with the copies kept for undo.
      clip.clear();
      for (int i = 0; i < points.size(); ++i)
      {
        clip.add(points.get(i).clone());
      }
    }
  }

  public static class CopyRowsCommand extends AbstractRowCommand
  {
    private int[] rows; // row indices of the points in the point list

    public CopyRowsCommand(PointList aList, int[] aRows, Vector<Point> aClip)
    {
      super(aList, aClip);
      rows = aRows;
      undoable = false;
    }

    @Override
    public void execute()
    {
      // Copy also replaces the whole clipboard.
      clip.clear();
      for (int idx : rows)
      {
        clip.add(list.getPoints().get(idx).clone());
      }

    }

    @Override
    public void undo()
    {
      // do nothing
    }
  }

  public static class PasteRowsCommand extends AbstractRowCommand
  {
    private int[] rows; // row indices of the pasted points in the point list

    public PasteRowsCommand(PointList aList, Vector<Point> aClip)
    {
      super(aList, aClip);
    }

    @Override
    public void execute()
    {
      rows = new int[clip.size()];
      for (int i = 0; i < clip.size(); ++i)
      {
        rows[i] = list.size() - 1 + i;
      }
      Vector<Point> clones = new Vector<>();
      for (var p : clip)
      {
        clones.add(p.clone());
      }
      list.appendPoints(clones.toArray(new Point[0]));
    }

    @Override
    public void undo()
    {
      // Removes the rows recorded during the last execute.
      list.deletePoints(rows, false);
    }
  }

  public static class ChangeCellCommand extends AbstractCellCommand
  {
    private Point oldValue; // values BEFORE editing
    private Point newValue; // values AFTER editing

    public ChangeCellCommand(PointList aList, int aRow, Point aOldValue, Point aNewValue)
    {
      super(aList, aRow);
      oldValue = aOldValue;
      newValue = aNewValue;
    }

    @Override
    public void execute()
    {
      // A clone is stored so that later edits to the list leave newValue unchanged, which lets
      // execute be repeated after an undo.
      list.setPoint(row, newValue.clone());
    }

    @Override
    public void undo()
    {
      list.setPoint(row, oldValue.clone());
    }
  }
}
