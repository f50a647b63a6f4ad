/*
 * Drives MatDistributor with four video pipes and three LOI pipes: a producer thread distributes
 * 20 Data items at random gaps while the main thread flips the mode between video and loi. Only
 * pipes open in the current mode receive items, and each switch moves pipes between the
 * pass-through and blocked maps.
 */
package com.wang.Distributor;

import java.util.Random;

public class TestDistributor 
{
	public static void main(String[] args)
	{
		VideoMatPipe vp1 = new VideoMatPipe(MatPipe.FORMAT.FRAME_GRAY, "video_pipe_1");
		VideoMatPipe vp2 = new VideoMatPipe(MatPipe.FORMAT.FRAME_GRAY, "video_pipe_2");
		VideoMatPipe vp3 = new VideoMatPipe(MatPipe.FORMAT.FRAME_GRAY, "video_pipe_3");
		VideoMatPipe vp4 = new VideoMatPipe(MatPipe.FORMAT.FRAME_GRAY, "video_pipe_4");
		LOIMatPipe   lp1 = new LOIMatPipe(MatPipe.FORMAT.FRAME_GRAY, "loi_pipe_1");
		LOIMatPipe   lp2 = new LOIMatPipe(MatPipe.FORMAT.FRAME_GRAY, "loi_pipe_2");
		LOIMatPipe   lp3 = new LOIMatPipe(MatPipe.FORMAT.FRAME_GRAY, "loi_pipe_3");
		
		final MatDistributor dis = MatDistributor.getDefaultInstance();
		
		/**** register pipes with distributor ****/
		
		dis.registerPipeToDistributor(vp1.name, vp1);
		dis.registerPipeToDistributor(vp2.name, vp2);
		dis.registerPipeToDistributor(lp1.name, lp1);
		dis.registerPipeToDistributor(lp2.name, lp2);
		dis.registerPipeToDistributor(lp3.name, lp3);
		dis.registerPipeToDistributor(vp3.name, vp3);
		dis.registerPipeToDistributor(vp4.name, vp4);

	    final Random randomGenerator = new Random();
		
		new Thread()
		{
			public void run()
			{
				for (int i = 0; i < 20; i++)
				{
					// Takes the same distributor lock as applyConfig, so a delivery never sees a
					// half-done mode switch.
					dis.toDistribute(new Data(i));
					try {
						// nextInt(10) yields 0 to 9, so each pause is 0 to 900 ms.
						Thread.sleep(100 * randomGenerator.nextInt(10));
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		}.start();
		
		// Runs forever; one cycle is 4300 + 6400 = 10700 ms.
		while(true)
		{
			dis.applyConfig("video");
			System.out.println("switch mode to video");
			try {
				Thread.sleep(4300);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			dis.applyConfig("loi");
			System.out.println("switch mode to loi");
			try {
				Thread.sleep(6400);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			
		}
	}
}
