/*
 * Attaches a callback to a ListenableFuture so that, once the future finishes, a listener run on
 * the given executor sends the outcome to onSuccess or onFailure. The static b reads the result of
 * a future that is expected to be done already, and the nested runnable relies on it after first
 * asking s5.b_2.a for a failure when the future is an s5.a_2.
 */
package com.google.common.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import p5.f_2;
import p5.j_2;

public final class b_2 extends c_2 {
   public static <V> void a(
           ListenableFuture<V> future, FutureCallback<? super V> callback, Executor executor) {
      j_2.i(callback);
      // The listener keeps the future and callback as fields, so any executor can run it later
      // without further state.
      Runnable callbackListener = new a_2<V>(future, callback);
      future.addListener(callbackListener, executor);
   }

   public static <V> V b(Future<V> future) throws ExecutionException {
      j_2.o(future.isDone(), "Future was expected to be done: %s", future);

      return e_2.a(future);
   }

   private static final class a_2<V> implements Runnable {
      final Future<V> l;
      final FutureCallback<? super V> m;

      a_2(Future<V> future, FutureCallback<? super V> callback) {
         this.l = future;
         this.m = callback;
      }

      @Override
      public void run() {
         // When s5.b_2.a yields a non-null Throwable, onFailure gets it directly and the result is
         // never read.
         Future<V> localFuture = this.l;
         if (localFuture instanceof s5.a_2) {
            Throwable failure =
                    s5.b_2.a((s5.a_2) localFuture);
            if (failure != null) {
               this.m.onFailure(failure);
               return;
            }
         }

         Object value;
         try {
            // An ExecutionException is unwrapped so the callback sees its cause, while an Error or
            // RuntimeException raised while reading is passed on unchanged.
            value = b_2.b(this.l);
         } catch (ExecutionException e) {
            this.m.onFailure(e.getCause());
            return;
         } catch (Error | RuntimeException e) {
            this.m.onFailure(e);
            return;
         }

         this.m.onSuccess((V) value);
      }

      @Override
      public String toString() {
         return f_2.b(this).h(this.m).toString();
      }
   }
}
