package com.ralsalor.integration.notification;

import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.server.util.ProjectLocal;

/**
 * Class used along with java.util.concurrent.ThreadFactory to return a wrapper of a given Runnable.
 * The wrapper sets the ProjectLocal and the authentication context before calling the underlying Runnable.
 *
 */
class MediatorRunnableWrapper implements Runnable{

    private Runnable innerRunnable;
    private ProjectLocal projectLocal;
    private AuthenticationContext authenticationContext;
    final Mediator mediator;
    
    public MediatorRunnableWrapper(Mediator mediator, ProjectLocal projectLocal, Runnable runnable, AuthenticationContext authenticationContext){
        this.mediator = mediator;
    	this.projectLocal = projectLocal;
        this.innerRunnable = runnable;
        this.authenticationContext = authenticationContext;
    }

    @Override
    public void run() {
        // ProjectLocal is set, and later unset, only when the thread had none, so a value already
        // present is left alone.
        boolean projectLocalIsSetByMe = false;
        if (!ProjectLocal.isSet()){
            ProjectLocal.set(projectLocal);
            projectLocalIsSetByMe = true;
        }
        
        try{
            // The captured authentication context is set for each task and always cleared
            // afterwards, even when the task throws.
            AuthenticationContext.setThreadContext(this.authenticationContext);
            this.innerRunnable.run();
        }finally{
            if (projectLocalIsSetByMe){
                ProjectLocal.unset();
            }
            AuthenticationContext.clearThreadContext();            
        }       	
    }
}
