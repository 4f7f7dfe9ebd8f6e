/*
 * Background thread that moves batches from a packet queue into the client connection's output
 * stream, flushing after each batch. It stops when told to, when the connection drops, or after a
 * write error, and it logs its exit.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

final class OutputPump extends StoppableThread {
   private final GameClient connection;
   private final Logger queue;

   OutputPump(GameClient connection, Logger queue) {
      this.connection = connection;
      this.queue = queue;
   }

   // Writes queued packets to the connection until stopped, disconnected or a write fails.
   protected void work() {
      try {
         while(!this.isStopped() && this.connection.hasConnection()) {
            // A result of -1 means no batch is ready, so the loop goes back to check the stop flag
            // and the connection again.
            int count = this.queue.beginRead(3, true, 250);
            if(count == -1) {
               continue;
            }

            try {
               if(this.connection.hasConnection()) {
                  OutputStream stream = this.connection.getOutput();
                  if(stream != null) {
                     this.queue.writeTo(stream, count);
                     stream.flush();
                  }
               }
            } catch (IOException e) {
               // Recoverable errors end the loop without logging, and other errors are logged
               // first. In both cases the batch is not released.
               if(!Logger.isRecoverable(e)) {
                  Logger.log((byte)2, 1196970839, e);
               }
               break;
            }

            this.queue.release(count);
         }
      } finally {
         if(Logger.isEnabled((byte)0)) {
            Logger.log((byte)0, 1211385685, "Out");
         }
      }

   }
}
