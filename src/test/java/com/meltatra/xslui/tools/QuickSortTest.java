/*
 * Checks QuickSort through its main in a child JVM, on random Integer lists against
 * Collections.sort, on strings mixed with a StringBuffer, and with a Comparer that receives a
 * handle.
 */
package com.meltatra.xslui.tools;

import static org.junit.Assert.*;

import com.meltatra.xslui.MainRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import org.junit.Test;

public class QuickSortTest
{
  @Test
  public void mainPrintsTheWordsSorted() throws Exception
  {
    MainRunner run = MainRunner.run(QuickSort.class, "pear", "apple", "fig");
    assertEquals(run.err, 0, run.exitCode);
    assertEquals("Result:\n[apple, fig, pear]\n", run.out);
  }

  @Test
  public void integersSortNumericallyAndOthersByText() throws Exception
  {
    // Seed 7 makes the 300 lists repeatable, with sizes 0 to 24 and values -100 to 99, so empty
    // lists, negative numbers and duplicates all occur.
    Random random = new Random(7);
    for (int n = 0; n < 300; n++)
    {
      ArrayList numbers = new ArrayList();
      for (int i = random.nextInt(25); i > 0; i--)
        numbers.add(Integer.valueOf(random.nextInt(200) - 100));
      ArrayList expected = new ArrayList(numbers);
      Collections.sort(expected);
      QuickSort.sort(numbers);
      assertEquals(expected, numbers);
    }
    // The StringBuffer is expected to sort by its text, before "b".
    ArrayList mixed = new ArrayList(Arrays.asList(new Object[] { "b", new StringBuffer("a"), "c" }));
    QuickSort.sort(mixed);
    assertEquals("[a, b, c]", mixed.toString());
  }

  @Test
  public void sortUsesTheComparerWithItsHandle() throws Exception
  {
    ArrayList words = new ArrayList(Arrays.asList(new String[] { "bb", "a", "ccc" }));
    QuickSort.sort(words, new Comparer() {
        public int compare(Object handle, Object o1, Object o2)
        {
          // With handle -1 the length difference flips sign, so longer words come first.
          return ((Integer)handle).intValue() * (o1.toString().length() - o2.toString().length());
        }
      }, Integer.valueOf(-1));
    assertEquals("[ccc, bb, a]", words.toString());
  }
}
