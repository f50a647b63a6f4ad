/*
 * Demo run: seven MatPipes, four video and three loi, are registered with the single
 * MatDistributor, which starts in loi mode. A background thread distributes twenty Data items with
 * random pauses, while the main thread cycles the mode through video, loi and zoneCount forever,
 * and each switch opens the pipes of the new mode and blocks the rest.
 */
package com.wang.newDistributor;

import java.util.Random;

import com.wang.Distributor.Data;

public class TestDistributor {

	public static void main(String[] args) {
		MatPipe vp1 = new MatPipe(SharedContext.MODE_VIDEO,"video_pipe_1");
		MatPipe vp2 = new MatPipe(SharedContext.MODE_VIDEO,"video_pipe_2");
		MatPipe vp3 = new MatPipe(SharedContext.MODE_VIDEO,"video_pipe_3");
		MatPipe vp4 = new MatPipe(SharedContext.MODE_VIDEO,"video_pipe_4");
		MatPipe lp1 = new MatPipe(SharedContext.MODE_LOI,"loi_pipe_1");
		MatPipe lp2 = new MatPipe(SharedContext.MODE_LOI,"loi_pipe_2");
		MatPipe lp3 = new MatPipe(SharedContext.MODE_LOI,"loi_pipe_3");
		
		// Starting in loi, registration puts lp1 to lp3 among the pass-through pipes and the four
		// video pipes among the blocked ones.
		final MatDistributor dis = MatDistributor.getDefaultInstance(SharedContext.MODE_LOI);
		dis.registerPipeToDistributor(vp1);
		dis.registerPipeToDistributor(vp2);
		dis.registerPipeToDistributor(lp1);
		dis.registerPipeToDistributor(lp2);
		dis.registerPipeToDistributor(lp3);
		dis.registerPipeToDistributor(vp3);
		dis.registerPipeToDistributor(vp4);
		
		final Random randomGenerator = new Random();
		
		Thread thread_distribute = new Thread(){
			public void run(){
				for(int i=0;i<20;i++){
					Data data  = new Data(i);
					dis.toDistribute(data);
					// The pause depends on the mode at that moment: 100 times a value from 0 to 9,
					// so up to 900 ms, in loi and up to 540 ms in video; in zoneCount there is no
					// pause.
					if(dis.getDistributorMode().equals(SharedContext.MODE_LOI)){
						int ran = randomGenerator.nextInt(10);
						try {
							Thread.sleep(100*ran);
						} catch (InterruptedException ex) {
							Thread.currentThread().interrupt();
						}
					} else if (dis.getDistributorMode().equals(SharedContext.MODE_VIDEO)){
						int ran = randomGenerator.nextInt(10);
						try {
							Thread.sleep(60*ran);
						} catch (InterruptedException ex) {
							Thread.currentThread().interrupt();
						}
					}
				}
			}
		};
		thread_distribute.start();
		// One cycle lasts 4300 + 6400 + 2000 = 12700 ms; during the zoneCount part none of these
		// pipes is open, so distributed items reach no pipe.
		while(true){
			dis.applyConfig(SharedContext.MODE_VIDEO);
			System.out.println("switch mode to video");
			try {
				Thread.sleep(5400-1100);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
			dis.applyConfig(SharedContext.MODE_LOI);
			System.out.println("switch mode to loi");
			try {
				Thread.sleep(5500+900);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
			dis.applyConfig(SharedContext.MODE_ZONE_COUNT);
			System.out.println("switch mode to zount_count");
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
	}

}
