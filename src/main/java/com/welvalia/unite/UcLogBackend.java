/*
 * A singly linked chain of log sinks. Each public call first handles the message in this backend
 * through a protected hook, then passes it to next, so every backend sees each message in attach
 * order. Subclasses must provide lInt; the other levels and exceptions go to lInt by default, and
 * flushInt does nothing.
 */
package com.welvalia.unite;

public abstract class UcLogBackend
{
    protected UcLogBackend next;

    /**
     * Walks from first to the tail and links this after it, returning first as the head; with a
     * null first, this becomes the head.
     */
    public final UcLogBackend attach(final UcLogBackend first)
    {
        if(first == null) return this;
        UcLogBackend last = first;
        while(last.next != null) last = last.next;
        last.next = this;
        return first;
    }

    public final void l(String tag, String msg)     { lInt(tag, msg); if(next != null) next.l   (tag, msg); }
    public final void i(String tag, String msg)     { iInt(tag, msg); if(next != null) next.i   (tag, msg); }
    public final void w(String tag, String msg)     { wInt(tag, msg); if(next != null) next.w   (tag, msg); }
    public final void e(String tag, String msg)     { eInt(tag, msg); if(next != null) next.e   (tag, msg); }
    public final void d(String tag, String msg)     { dInt(tag, msg); if(next != null) next.d   (tag, msg); }
    public final void ex(Exception aX)              { exInt(aX); if(next != null) next.ex(aX ); }
    public final void flush()                       { flushInt(); if(next != null) next.flush(); }

    protected              void iInt(String tag, String msg)         { lInt(tag, msg); }
    protected              void wInt(String tag, String msg)         { lInt(tag, msg); }
    protected              void eInt(String tag, String msg)         { lInt(tag, msg); }
    protected              void dInt(String tag, String msg)         { lInt(tag, msg); }
    protected              void exInt(Exception aX)                  { lInt("EXCEPTION", aX.toString()); }

    protected void flushInt() {}
    protected abstract void lInt(String tag, String msg);
}
