package unnamed;

import java.io.IOException;
import java.io.OutputStream;

final class OutputPump extends StoppableThread {
   private final GameClient connection;
   private final Logger logger;

   OutputPump(GameClient socket, Logger buffer) {
      this.connection = socket;
      this.logger = buffer;
   }

   // Writes queued packets to the connection until stopped, disconnected or a write fails.
   protected void work() {
      try {
         while(!this.isStopped() && this.connection.hasConnection()) {
            int p = this.logger.beginRead(3, true, 250);
            if(p == -1) {
               continue;
            }

            try {
               if(this.connection.hasConnection()) {
                  OutputStream stream = this.connection.getOutput();
                  if(stream != null) {
                     this.logger.writeTo(stream, p);
                     stream.flush();
                  }
               }
            } catch (IOException e) {
               if(!Logger.isRecoverable(e)) {
                  Logger.log((byte)2, 1196970839, e);
               }
               break;
            }

            this.logger.release(p);
         }
      } finally {
         if(Logger.isEnabled((byte)0)) {
            Logger.log((byte)0, 1211385685, "Out");
         }
      }

   }
}
