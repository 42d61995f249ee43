/*
 * Wraps a Scala zero-argument function so that the agent token captured on the submitting thread
 * is linked on whichever thread runs it and is expired once it finishes.
 */
package com.zenbevex.agent.plugin.finagle6220;

import com.tingyun.agent.proxy.Token;

import scala.Function0;

public class TokenLinkedFunction<R> implements Function0<R>{
    
    private Function0<R> delegate;
    private Token token;
    
    public TokenLinkedFunction(Function0<R> delegate, Token token){
        this.delegate = delegate;
        this.token = token;
    }

    @Override
    public R apply() {
        // The finally block expires the token even when the delegate throws. It also nulls the
        // token, so a second apply call runs the delegate without linking again.
        try {
            if (token != null) {
                token.link();
            }
            return delegate.apply();
          } finally {
            if (token != null) {
              token.expire();
              token = null;
            }
          }
    }

    @Override
    public byte apply$mcB$sp() {
        return this.delegate.apply$mcB$sp();
    }

    @Override
    public char apply$mcC$sp() {
        return this.delegate.apply$mcC$sp();
    }

    @Override
    public double apply$mcD$sp() {
        return this.delegate.apply$mcD$sp();
    }

    @Override
    public float apply$mcF$sp() {
        return this.delegate.apply$mcF$sp();
    }

    @Override
    public int apply$mcI$sp() {
        return this.delegate.apply$mcI$sp();
    }

    @Override
    public long apply$mcJ$sp() {
        return this.delegate.apply$mcJ$sp();
    }

    @Override
    public short apply$mcS$sp() {
        return this.delegate.apply$mcS$sp();
    }

    @Override
    public void apply$mcV$sp() {
        this.delegate.apply$mcV$sp();
    }

    @Override
    public boolean apply$mcZ$sp() {
        return this.delegate.apply$mcZ$sp();
    }

}
