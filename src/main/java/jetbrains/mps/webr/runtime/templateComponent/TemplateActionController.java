/*
 * Serves one window's action: it renders a root template component, routes events to it and tears
 * it down, while a FIFO queue of threads lets only one request at a time work with the controller.
 * Each entry point calls beginResponse to take a turn and must later call endResponse, which tells
 * the root component the request finished and passes the turn to the next queued thread. Rendering
 * keeps the turn until the render callback fires, and event handling releases it in a finally
 * block. Destruction either gets a turn within a timeout or retries later on a background timer.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jetbrains.exodus.core.execution.Job;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.StreamBuilderContext;
import webr.framework.textBuilder.TBuilderContext;

public abstract class TemplateActionController extends ActionController {
   /**
    * Delay in milliseconds before the first background destroy attempt and between later attempts.
    */
   private static int destroyControllerRetryTimeout = 1000;
   protected static Log log = LogFactory.getLog(TemplateActionController.class);
   protected TemplateComponent rootTemplateComponent;
   private boolean deferredCommandsPrebuilding;
   /**
    * Threads waiting for or holding the turn, in arrival order; the head holds it, and the queue
    * is also the monitor for wait and notifyAll, so every access synchronizes on it.
    */
   private Queue<Thread> threadQueue = new LinkedList<Thread>();
   /**
    * Set once the root was rebuilt in the current processAjaxCommand pass, so rebuildRootIfNeeded
    * rebuilds at most once per pass.
    */
   private boolean rootWasRebuilt;

   public TemplateActionController(String actionName, String windowId, ActionFactory actionFactory) {
      super(actionName, windowId, actionFactory);
   }

   @Override
   protected ResponseAction doEnterAction() {
      return getRootTemplateRenderResponseAction(true);
   }

   @Override
   protected ResponseAction doRefreshAction() {
      return getRootTemplateRenderResponseAction(false);
   }

   @Deprecated
   public boolean hasAccess(Map<String, Object> rootMap, TBuilderContext builderContext) {
      return true;
   }

   @Deprecated
   public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
   }

   /**
    * With firstRendering the root is created anew; otherwise the existing root is rendered again,
    * so a refresh requires that an earlier enter already created it.
    */
   private ResponseAction getRootTemplateRenderResponseAction(boolean firstRendering) {
      // Unlike handleEvent, the turn is not released here on success. The render callback below releases it.
      this.beginResponse();

      ResponseAction result;
      try {
         TBuilderContext builderContext = StreamBuilderContext.create(this.isStreamedOutput());
         builderContext.setWindowId(this.getWindowId());
         if(firstRendering) {
            this.rootTemplateComponent = this.createTemplateComponent(builderContext);
            // A null component means the window may not be shown; the turn is released here
            // because no render callback will ever run.
            if(this.rootTemplateComponent == null) {
               this.endResponse();
               return this.getForbiddenResponse();
            }
         }

         String currentLayoutName;
         String currentTemplateName;
         // For a layout root, the layout supplies the layout name and its nested component the
         // template name; a plain root has no layout name.
         if(this.rootTemplateComponent instanceof LayoutComponent) {
            LayoutComponent layoutComponent = (LayoutComponent)this.rootTemplateComponent;
            currentLayoutName = layoutComponent.getTemplateName();
            currentTemplateName = layoutComponent.getNestedTemplateComponent().getTemplateName();
         } else {
            currentLayoutName = null;
            currentTemplateName = this.rootTemplateComponent.getTemplateName();
         }

         builderContext.setCurrentTemplateName(currentTemplateName);
         builderContext.setCurrentLayoutName(currentLayoutName);
         // the response is released by the render callback once the output is written
         ResponseAction responseAction = ResponseFactory.getInstance().getHtmlRenderResponseAction(this.rootTemplateComponent, builderContext, new _FunctionTypes._void_P0_E0() {
            @Override
            public void invoke() {
               TemplateActionController.this.endResponse();
            }
         });
         result = responseAction;
      } catch (RuntimeException | Error e) {
         this.endResponse();
         throw e;
      } finally {
      }

      return result;
   }

   public abstract TemplateComponent createTemplateComponent(TBuilderContext builderContext);

   public boolean allowAnonymous() {
      return false;
   }

   /**
    * The turn is released in finally even when handling throws.
    */
   public ResponseAction handleEvent(String eventSource, String eventName) {
      this.beginResponse();

      ResponseAction responseAction;
      try {
         responseAction = this.handleEventImpl(eventSource, eventName);
      } finally {
         this.endResponse();
      }

      return responseAction;
   }

   /**
    * The root component gets the event first, with the request parameters; doHandleEvent runs only
    * when the root yields no action.
    */
   protected ResponseAction handleEventImpl(String eventSource, String eventName) {
      if(log.isTraceEnabled()) {
         log.trace("Handle event [" + eventName + "] in action [" + this.getActionName() + "]");
      }

      HttpServletRequest request = BaseApplication.getRequest();
      // The session is captured before handling so that a session replaced during the event can be
      // detected afterwards.
      HttpSession session = request.getSession();
      ResponseAction responseAction = this.rootTemplateComponent.newHandleEvent(eventName, new PopulateParameters(request));
      if(responseAction == null) {
         responseAction = this.doHandleEvent(eventSource, eventName);
      }

      this.rootTemplateComponent.onAfterEventHandle();
      // A different session object after handling yields the logout response, and command
      // prebuilding is skipped.
      if(request.getSession() != session) {
         return ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).getLogoutResponseAction();
      } else {
         this.processAjaxCommand();
         // The default response is used only when no handler produced an action and no composite
         // command is queued.
         if(responseAction == null && BaseApplication.getCompositeCommand().isEmpty()) {
            responseAction = ControllerOperations.getDefaultResponseAction();
         }

         return responseAction;
      }
   }

   /**
    * Resets the rebuild flag and lets the root prebuild composite command content, passing this
    * controller so it can call rebuildRootIfNeeded and isDeferredCommandsPrebuilding. A nested
    * call is rejected with IllegalStateException, and the flag is cleared in finally even when
    * prebuilding throws.
    */
   protected void processAjaxCommand() {
      this.rootWasRebuilt = false;
      if(!this.deferredCommandsPrebuilding) {
         try {
            this.deferredCommandsPrebuilding = true;
            this.rootTemplateComponent.prebuildCompositeCommandsContent(this);
         } finally {
            this.deferredCommandsPrebuilding = false;
         }

      } else {
         throw new IllegalStateException("Flag for deferredCommands prebuild was already set.");
      }
   }

   protected boolean isDeferredCommandsPrebuilding() {
      return this.deferredCommandsPrebuilding;
   }

   /**
    * The flag is set in finally, so a rebuild that throws is not retried in the same pass.
    */
   public void rebuildRootIfNeeded() {
      if(!this.rootWasRebuilt) {
         try {
            this.getRootTemplateComponent(true).rebuildRootComponent();
         } finally {
            this.rootWasRebuilt = true;
         }

      }
   }

   protected ResponseAction doHandleEvent(String eventSource, String eventName) {
      // A heartbeat only marks the controller as recently used and gets the default JS response;
      // any other event reaching here yields null.
      if("_heart_beat".equals(eventName)) {
         this.touch();
         return ResponseFactory.getJsResponseFactory().getDefaultResponse();
      } else {
         return null;
      }
   }

   public TemplateComponent getRootTemplateComponent(boolean unwrapLayout) {
      TemplateComponent result = this.rootTemplateComponent;
      if(unwrapLayout && result instanceof LayoutComponent) {
         LayoutComponent layout = (LayoutComponent)result;
         result = layout.getNestedTemplateComponent();
      }

      return result;
   }

   @Override
   public void destroy() {
      // First tries to exit within 100 ms. On failure, a timer job runs after
      // destroyControllerRetryTimeout, waits up to 1000 ms for the turn and requeues itself until
      // a try succeeds. An exception escaping a try is logged and ends the retries.
      if(!this.tryExitSafeWithTimeout(100)) {
         // retry in the background until the controller could be exited
         TemplateActionControllerTimer.getInstance().queueIn(new Job() {
            protected void execute() throws Throwable {
               try {
                  if(!TemplateActionController.this.tryExitSafeWithTimeout(1000)) {
                     TemplateActionControllerTimer.getInstance().queueIn(this, TemplateActionController.destroyControllerRetryTimeout);
                  }
               } catch (Exception e) {
                  if(TemplateActionController.log.isWarnEnabled()) {
                     TemplateActionController.log.warn("Exception while while exitActionSafe.", e);
                  }
               }

            }
         }, destroyControllerRetryTimeout);
      }

   }

   @Override
   public void exitActionSafe() {
      // Waits without limit for the turn and destroys the root with timeout 0.
      this.beginResponse();

      try {
         this.exitActionSafe(0);
      } finally {
         this.endResponse();
      }

   }

   /**
    * Destroys the root, if any, with the given timeout, then clears this window's session fields,
    * under the controller's own monitor as well as the turn.
    */
   private void exitActionSafe(int timeout) throws IllegalStateException {
      synchronized(this) {
         if(this.rootTemplateComponent != null) {
            this.rootTemplateComponent.destroy(timeout);
         }

         if(log.isTraceEnabled()) {
            log.trace("Clear session variables for windows id [" + this.getWindowId() + "]");
         }

         BaseApplication.clearSessionFieldsForWindowId(this.getWindowId());
      }
   }

   /**
    * Returns false when no turn comes within the timeout or the exit throws IllegalStateException,
    * and true only after a completed exit; a turn that was taken is always released.
    */
   private boolean tryExitSafeWithTimeout(int timeout) {
      try {
         if(!this.beginResponse(timeout)) {
            return false;
         } else {
            try {
               this.exitActionSafe(timeout);
               return true;
            } finally {
               this.endResponse();
            }
         }
      } catch (IllegalStateException e) {
         if(log.isWarnEnabled()) {
            log.warn("Timeout while trying to perform exitActionSafe(). Retry to exit later", e);
         }

         return false;
      }
   }

   /**
    * Waits only once, for up to timeout ms, repeating only after an interruption, so any wakeup
    * ends the wait, including a notify meant for another thread. For example, with timeout 100 and
    * a render holding the turn for 300 ms, the wait times out, the thread leaves the queue and
    * false is returned.
    */
   private boolean beginResponse(long timeout) {
      Thread currentThread = Thread.currentThread();
      synchronized(this.threadQueue) {
         this.threadQueue.offer(currentThread);

         while(this.threadQueue.peek() != currentThread) {
            try {
               this.threadQueue.wait(timeout);
            } catch (InterruptedException exc) {
               continue;
            }
            break;
         }

         if(this.threadQueue.peek() == currentThread) {
            return true;
         } else {
            this.threadQueue.remove(currentThread);
            return false;
         }
      }
   }

   /**
    * Interruptions are swallowed and the wait resumes until this thread heads the queue.
    */
   private void beginResponse() {
      Thread currentThread = Thread.currentThread();
      synchronized(this.threadQueue) {
         this.threadQueue.offer(currentThread);

         while(this.threadQueue.peek() != currentThread) {
            try {
               this.threadQueue.wait();
            } catch (InterruptedException exc) {
            }
         }

      }
   }

   /**
    * Precondition: the caller holds the turn, because the queue head is removed whoever it is. The
    * finally block frees the turn even if onFinishRequest throws, and notifyAll wakes every waiter
    * so the new head can proceed.
    */
   private void endResponse() {
      try {
         if(this.rootTemplateComponent != null) {
            this.rootTemplateComponent.onFinishRequest();
         }
      } finally {
         synchronized(this.threadQueue) {
            this.threadQueue.poll();
            this.threadQueue.notifyAll();
         }
      }

   }
}
