/*
 * Two hundred threads share one StringBuffer: each requests it, appends its number, holds it 100
 * ms and releases it.
 */
package com.wang.resourceManager;

public class ResourceMain {

	public static void main(String[] args) {
		StringBuffer resource = new StringBuffer("myResource");

		//Manager
		final ResourceManager<StringBuffer> manager =  new ResourceManager<StringBuffer>(resource);
		//request
		for(int i = 0; i < 200; i++){
			final int NO = i;
			Thread thread =  new Thread(new Runnable() {
				@Override
				public void run() {
					boolean isPrior = false;
					Request<StringBuffer> r1 = manager.createRequest();
					// Threads 55 and 75 queue with priority, right behind the current holder.
					if(NO == 75 || NO == 55){
						isPrior = true;
					}
					StringBuffer res = r1.requestResource(isPrior);
					// Thread 85 destroys the resource once it holds it, so threads still waiting
					// get null and stop.
					if(NO == 85 ){
						r1.destroyResource();
						return;
					}
					if(res == null){
						return;
					}
					res.append(NO);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					r1.releaseResource();	
				}
			});
			thread.start();
		}
	}

}
