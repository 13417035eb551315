/*
 * Runs submitted tasks one at a time, in submission order, on a single background thread held by a
 * lazily created singleton. addATask creates the instance under a class lock, add drops null
 * tasks, and prepare creates the executor once. Each task is wrapped so an Exception it throws is
 * printed rather than propagated.
 */
package com.selteto.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BambooTask {

    private ExecutorService executorService;
    private static BambooTask instance;

    private BambooTask() {
    }

    public static void addATask(Runnable task) {

        //加锁创建单例
        synchronized (BambooTask.class) {
            if (instance == null) {
                instance = new BambooTask();
            }
        }

        //开始执行任务
        instance.add(task);
    }


    private void add(Runnable task) {
        if (task == null) {
            return;
        }
        // 初始化线程池
        prepare();

        // 线程执行
        Runnable r = () -> {
            try {
                task.run();
            }catch (Exception e){
                e.printStackTrace();
            }
        };
        executorService.submit(r);
    }

    private synchronized void prepare(){
        if (executorService == null){
            executorService = Executors.newSingleThreadExecutor();
        }
    }
}
