package com.norbero.support.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factories naming their threads.
 */
public class ThreadFactoryBuilder
{
	private ThreadFactoryBuilder()
	{
	}

	/**
	 * @param name the prefix of the thread names, e.g. "metadata-preloader" gives "metadata-preloader-1"
	 * @return a factory of daemon threads
	 */
	public static ThreadFactory createThreadFactory(final String name)
	{
		final AtomicInteger count = new AtomicInteger();
		return new ThreadFactory()
		{
			@Override
			public Thread newThread(final Runnable runnable)
			{
				final Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		};
	}
}
