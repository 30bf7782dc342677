package it.renmeto.utility;

import java.util.LinkedList;
import java.util.List;

/**
 *
 * This class implements a queue of Objects.
 */
public class ObjectFIFO {

  private List<Object> list = null;
  /**
   * Mirrors list.size(), so every method that changes list must update it too.
   */
  private int FIFOsize = 0;


  public ObjectFIFO() {
    list = new LinkedList<Object>();
  }

  /** insertLast Adds the specified object at the end of the FIFO list */
  public synchronized void insertLast(Object obj) {
    list.add(FIFOsize++, obj);
    // Wakes threads blocked in removeFirst.
    notifyAll();
  }

  /** removeFirst Remove the first object in the FIFO list */
  public synchronized Object removeFirst() {

    // wait while FIFO is empty
    try {
      // Waits at most once; an interrupt is absorbed here.
      waitWhileEmpty();
    } catch (InterruptedException e) {
    }

    // After a wake with nothing queued (notifyObservers, an interrupt or a spurious wake) the
    // caller receives null. Callers must treat null as a normal result.
    if (isEmpty()) {
      return null;
    }

    FIFOsize--;
    return list.remove(0);
  }

  /**
   *  isEmpty returns true if FIFO is empty.
   *
   * @return    The empty value
   */
  public synchronized boolean isEmpty() {
    return FIFOsize == 0;
  }

  /**
   * Gets the fIFOsize attribute of the ObjectFIFO object
   *
   * @return    The fIFOsize value
   */
  public synchronized int getSize() {
    return FIFOsize;
  }

  /**
   * Waits once for a notification if the FIFO is empty.
   *
   * @exception InterruptedException  if the waiting thread is interrupted
   */
  protected synchronized void waitWhileEmpty()
      throws InterruptedException {
    if (isEmpty()) {
      wait();
    }
  }

  /**
   * Waits once, at most millis milliseconds, for a notification if the FIFO is empty.
   */
  protected synchronized void waitWhileEmpty(long millis)
      throws InterruptedException {
    if (isEmpty()) {
      wait(millis);
    }
  }

  /**
   *  notifyObservers a workaround for notifyAll
   */
  public synchronized void notifyObservers() {
    // Wakes blocked removeFirst callers; those that still find the FIFO empty return null.
    notifyAll();
  }

  /** clear deletes all the elements in the FIFO. */
  public synchronized void clear() {
    list.clear();
    FIFOsize = 0;
  }


}
