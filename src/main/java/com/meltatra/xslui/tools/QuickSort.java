/*
 * Sorts an ArrayList in place with a recursive quicksort; the static sort methods wrap the list in
 * an instance holding the list, an optional comparer and a handle passed through to it. The middle
 * element is parked at the end as pivot, the range is partitioned around it, the pivot is put in
 * its final slot, and both sides are sorted recursively. With no comparer, Integer items compare
 * numerically and all others by their string form.
 */
package com.meltatra.xslui.tools;

import java.util.ArrayList;

public final class QuickSort {
    Comparer comparer;
    ArrayList input;
    Object handle;
    QuickSort(ArrayList input,Comparer comparer, Object handle)
    {
        this.input = input;
        this.comparer = comparer;
        this.handle = handle;
    }

    public static void sort(ArrayList input)
    {
        QuickSort qs = new QuickSort(input,null,null);
        qs.quickSort();
    }

    public static void sort(ArrayList input,Comparer comparer, Object handle)
    {
        QuickSort qs = new QuickSort(input,comparer,handle);
        qs.quickSort();
    }

    void quickSort() {
        qs(0, input.size()-1);
    }

    void qs(int lo0, int hi0) {
        int lo = lo0;
        int hi = hi0;
        if (lo >= hi)
            return;

        // Two-element ranges are ordered directly with one compare and at most one swap.
        if( lo == hi-1 ) {
            if (compare(itemAt(lo),itemAt(hi)) > 0)
                swap(lo,hi);
            return;
        }
        Object pivot = itemAt((lo+hi)/2);
        // Parking the pivot at hi lets the partition scan from both ends; after the loop, the two
        // set calls move it to the slot where lo and hi meet.
        swap((lo+hi)/2, hi);
        while (lo < hi) {
            while (compare(itemAt(lo),pivot) <= 0 && lo < hi)
                lo++;
            while (compare(pivot,itemAt(hi)) <= 0 && lo < hi)
                hi--;
            if (lo < hi)
                swap(lo,hi);
        }
        input.set(hi0,itemAt(hi));
        input.set(hi,pivot);
        qs(lo0,lo-1);
        qs(hi+1,hi0);
    }

    Object itemAt(int pos)
    {
        return input.get(pos);
    }

    int compare(Object o1, Object o2) {
        if (comparer == null) {
            // Integer items compare by value, so 9 comes before 10; other items compare by string
            // form, where "10" comes before "9".
            if (o1 instanceof Integer) {
                int first = ((Integer)o1).intValue();
                int second = ((Integer)o2).intValue();
                if(first < second)
                    return -1;
                else if(first > second)
                    return 1;
                else
                    return 0;
            }
            else
                return String.valueOf(o1).compareTo(String.valueOf(o2));
        } else
            return comparer.compare(handle, o1, o2);
    }

    void swap(int lo, int hi){
        Object temp = input.get(lo);
        input.set(lo,input.get(hi));
        input.set(hi,temp);
    }

    // test driver
    public static void main(String[] args)
    {
        ArrayList v = new ArrayList();
        for (int i=0;i < args.length;i++)
            v.add(args[i]);
        // Command-line arguments are Strings, so they sort as text: 10 2 1 prints [1, 10, 2].
        sort(v);
        System.out.println("Result:\n" + v);
    }

}
