/*
 * Describes an edit to a target piece of code as a titled list of block insertions and deletions,
 * kept sorted by start offset. applyChange drives any Code implementation: it calls start, applies
 * each block change in ascending start order, then calls complete even when a change throws.
 * getPrettyTitle runs that same path against a recording Code to count insertions. isSame and
 * isSameAs compare changes by title, block list and target text.
 */
package com.crashlytics.tools.android.onboard;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CodeChange {


  private final String _changeTitle;
  private final Code _targetCode;
  /**
   * Sorted ascending by start offset in the constructor; offsets refer to the original text, so
   * implementations such as FileCode rely on this order when shifting later offsets.
   */
  private final List<BlockChange> _changes;

  /**
   * Creates a code change with no list of block changes. Useful when you have a target code but
   * don't know in advance what changes are necessary to make.
   *
   * @param changeTitle
   * @param code
   * @return
   */
  public static CodeChange createEmptyChange(String changeTitle, String code) {
    // With the empty list, isEmpty returns true and applyChange only calls start and complete on
    // the given Code.
    return new CodeChange(changeTitle, new StubCode(code), Collections.<BlockChange>emptyList());
  }

  public CodeChange(String changeTitle, Code targetCode, Collection<BlockChange> changes) {
    if (changeTitle == null) {
      throw new IllegalArgumentException("Change title must not be null.");
    }
    if (targetCode == null) {
      throw new IllegalArgumentException("Target Code must not be null.");
    }
    if (changes == null) {
      throw new IllegalArgumentException("Changes must not be null.");
    }
    _changeTitle = changeTitle;
    _targetCode = targetCode;
    // Copied into a new list so sorting leaves the caller's collection alone; Collections.sort is
    // stable, so block changes with equal starts keep their given order, e.g. an insertion and a
    // deletion both at offset 10.
    _changes = new LinkedList<CodeChange.BlockChange>(changes);
    Collections.sort(_changes);
  }

  public Code getTarget() {
    return _targetCode;
  }

  /**
   * Helper method to compare lists of CodeChanges.
   *
   * @param onboardChanges1
   * @param onboardChanges2
   * @return
   */
  public static boolean isSame(List<CodeChange> onboardChanges1, List<CodeChange> onboardChanges2) {
    // Lists match only when both are null, or when they have equal sizes and each pair at the same
    // index satisfies isSameAs; the loop keeps going after a mismatch but the result stays false.
    boolean same = true;

    // the lists can be null
    if (onboardChanges1 == null && onboardChanges2 == null) {
      same = true;
    } else if (onboardChanges1 == null || onboardChanges2 == null || onboardChanges1.size() != onboardChanges2.size()) {
      same = false;
    } else {
      Iterator<CodeChange> onboardChanges1Itr = onboardChanges1.iterator();
      Iterator<CodeChange> onboardChanges2Itr = onboardChanges2.iterator();

      while (onboardChanges1Itr.hasNext() && onboardChanges2Itr.hasNext()) {
        CodeChange change1 = onboardChanges1Itr.next();
        CodeChange change2 = onboardChanges2Itr.next();

        if (!change1.isSameAs(change2)) {
          same = false;
        }
      }
    }

    return same;
  }

  public boolean isSameAs(CodeChange that) {
    boolean sameAs = false;
    try {
      // Block lists compare element by element with the Insertion and Deletion equals methods; if
      // reading either target's text throws IOException, the result stays false.
      sameAs = _changeTitle.equals(that._changeTitle) && _changes.equals(that._changes) && _targetCode.getCode().equals(that._targetCode.getCode());
    } catch (IOException e) {
      // do nothing
    }
    return sameAs;
  }

  public void applyChange(Code code) throws Code.CodeModificationException {
    try {
      code.start();
      for (BlockChange change : _changes) {
        change.applyChange(code);
      }
    } catch (Code.CodeModificationException e) {
      throw e;
    } finally {
      // Runs even when a block change throws, so the Code always gets its complete call after
      // start.
      code.complete();
    }
  }

  public String getTitle() {
    return _changeTitle;
  }

  public String getPrettyTitle() {
    final AtomicInteger numChanges = new AtomicInteger(0);
    final AtomicBoolean hasDeletions = new AtomicBoolean(false);
    // Records instead of editing: each insertion adds one to the count, any deletion marks the
    // title as a change, and complete is a no-op.
    Code changeVisitor = new StubCode("") {
      @Override
      public void delete(int start, int numChars) throws Code.CodeModificationException {
        hasDeletions.set(true);
      }

      @Override
      public void insert(int start, String text) throws Code.CodeModificationException {
        numChanges.incrementAndGet();
      }

      @Override
      public void complete() throws Code.CodeModificationException {
        // do nothing
      }
    };

    String prettyTitle;
    try {
      applyChange(changeVisitor);
      String changeOrAddition;
      if (hasDeletions.get()) {
        changeOrAddition = "change";
      } else {
        changeOrAddition = "addition";
      }
      // Only insertions are counted; e.g. two insertions plus one deletion give "Title (2
      // changes)", one insertion alone gives "Title (1 addition)", and a lone deletion gives
      // "Title (no changes)".
      prettyTitle = numChanges.get() == 0 ? String.format("%s (no %ss)", _changeTitle, changeOrAddition) : numChanges.get() == 1 ? String.format("%s (1 %s)", _changeTitle,
          changeOrAddition) : String.format("%s (%s %ss)", _changeTitle, numChanges.get(), changeOrAddition);
    } catch (Code.CodeModificationException e) {
      // If any block change throws, the plain title is used without a count.
      prettyTitle = String.format("%s", _changeTitle);
    }

    return prettyTitle;
  }

  public boolean isEmpty() {
    return _changes.size() == 0;
  }

  @Override
  public String toString() {
    return "Changing:" + _changeTitle + " with " + _changes;
  }

  public static class Insertion extends BlockChange {

    private final String _content;

    public Insertion(int startOffset, String content) {
      // An insertion spans no characters, so its end equals its start.
      super(startOffset, startOffset);
      _content = content;
    }

    @Override
    public void applyChange(Code code) throws Code.CodeModificationException {
      code.insert(_start, _content);
    }

    @Override
    public String toString() {
      return "(insert " + _content + " " + _start + ")";
    }

    @Override
    public boolean equals(Object aThat) {
      if (this == aThat) {
        return true;
      }
      if (!(aThat instanceof Insertion)) {
        return false;
      }
      Insertion that = (Insertion) aThat;
      return (that._start == _start && that._end == _end && that._content.equals(_content));
    }
  }

  public static class Deletion extends BlockChange {

    public Deletion(int startOffset, int endOffset) {
      super(startOffset, endOffset);
    }

    @Override
    public void applyChange(Code code) throws Code.CodeModificationException {
      // Converts the half-open range to a length; e.g. Deletion(10, 15) removes 5 characters
      // starting at offset 10.
      code.delete(_start, _end - _start);
    }

    @Override
    public String toString() {
      return "(delete " + _start + ":" + _end + ")";
    }

    @Override
    public boolean equals(Object aThat) {
      if (this == aThat) {
        return true;
      }
      if (!(aThat instanceof Deletion)) {
        return false;
      }
      Deletion that = (Deletion) aThat;
      return (that._start == _start && that._end == _end);
    }
  }

  public static abstract class BlockChange implements Comparable<BlockChange> {
    protected final int _start;
    protected final int _end;

    public BlockChange(int start, int end) {
      _start = start;
      _end = end;
    }

    public int getStart() {
      return _start;
    }

    public int getEnd() {
      return _end;
    }

    public int compareTo(BlockChange o) {
      // Orders by start offset only; end offsets are ignored, so changes with the same start
      // compare equal.
      return _start - o.getStart();
    }

    /**
     * The base implementation does nothing; Insertion and Deletion override it.
     */
    public void applyChange(Code code) throws Code.CodeModificationException {
    }

    @Override
    public String toString() {
      return "(change " + _start + ":" + _end + ")";
    }
  }
}
