package org.quatador.universalimageloader.core.assist;

/**
 * 任务执行类型
 * 
 */
public enum QueueProcessingType {

	/**
	 * 先进先出
	 */
	FIFO,
	/**
	 * 后进先出
	 */
	LIFO
}
