/*
 * Holds one sample of a datastore node's resource use: CPU, memory and JVM heap percent as the
 * node reports them, and disk percent computed by the poller. Each figure sits in its own nested
 * holder, reached through the outer getters. All values are fixed at construction. The holders'
 * constructors are package-private, so only code in this package can create them.
 */
package com.adobe.pms.es.eshealth;

/**
 * One sample of a datastore node's resource use, in percent.
 */
public class ESNodeStat {
	private final SystemCPU systemCPU;
	private final SysMemory sysMemory;
	private final JvmStats jvmStats;
	private final SystemDisk systemDisk;

	public ESNodeStat(double cpuPercentage, double memoryUsedPercentage, double heapUsedPercentage,
			double diskUsagePercent) {
		// The primitive arguments are boxed into the holders' Double fields, so none of the four
		// is ever null.
		this.systemCPU = new SystemCPU(cpuPercentage);
		this.sysMemory = new SysMemory(memoryUsedPercentage);
		this.jvmStats = new JvmStats(heapUsedPercentage);
		this.systemDisk = new SystemDisk(diskUsagePercent);
	}

	public SystemCPU getSystemCPU() {
		return systemCPU;
	}

	public SysMemory getSysMemory() {
		return sysMemory;
	}

	public JvmStats getJvmStats() {
		return jvmStats;
	}

	public SystemDisk getSystemDisk() {
		return systemDisk;
	}

	public static class SystemCPU {
		private final Double cpuPercentage;

		SystemCPU(Double cpuPercentage) {
			this.cpuPercentage = cpuPercentage;
		}

		public Double getCpuPercentage() {
			return cpuPercentage;
		}
	}

	public static class SysMemory {
		private final Double usedPercentage;

		SysMemory(Double usedPercentage) {
			this.usedPercentage = usedPercentage;
		}

		public Double getUsedPercentage() {
			return usedPercentage;
		}
	}

	public static class JvmStats {
		private final Double heapUsedPercentage;

		JvmStats(Double heapUsedPercentage) {
			this.heapUsedPercentage = heapUsedPercentage;
		}

		public Double getHeapUsedPercentage() {
			return heapUsedPercentage;
		}
	}

	public static class SystemDisk {
		private final Double diskUsagePercent;

		SystemDisk(Double diskUsagePercent) {
			this.diskUsagePercent = diskUsagePercent;
		}

		public Double getDiskUsagePercent() {
			return diskUsagePercent;
		}
	}
}
