/*
 * Carries one deepdive diagnostic record from the agent to the sender. The record is either a
 * chunk of profiler data or a status-only update. A data chunk holds its time window, compression
 * details, chunk position, and host CPU, GC and memory percentages. Fields are public and also
 * reachable through getters and setters, so callers such as the profiler fill them directly.
 * Payload bytes are kept raw and turned into Base64 only when read through getData, which also
 * enforces a size ceiling.
 */
package oracle.apmaas.agent.runtime.deepdive.profiler;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.runtime.deepdive.DeepdiveConstants;
import oracle.apmaas.common.agentToEngine.deepdive.profiler.DeepdiveDiagnosticBase;
import oracle.apmaas.common.agentToEngine.deepdive.profiler.IDeepdiveDiagnosticData;
import oracle.apmaas.common.utility.StringUtil;

public class DeepdiveDiagnosticData extends DeepdiveDiagnosticBase implements Cloneable {

	
    private static final Logger _logger = Trace.getLogger(Trace.FunctionalArea.PROFILER);
    
    public Long m_startTime;

    public Long m_endTime;

    public String m_compressionAlgoUsed;

    public long m_uncompressedDataSize;

    public byte[] m_data;
    
    public Integer m_chunkId;    
       
    /**
     * Starts as false, and setLastChunk ignores null, so the getter returns false rather than null
     * unless the public field itself is assigned null.
     */
    public Boolean m_lastChunk = false;
    
    public Boolean m_statusUpdate;
    
    public String m_status;
        
    public String m_asIdKey;
    
    public String m_profilerLongKey;
    
    public String m_groupLongKey;
    
    /**
     * May be null; getDiagType then reports PROFILER instead.
     */
    IDeepdiveDiagnosticData.DIAG_TYPE dumpType;
    
    public int m_numberOfCpus;

    public Double m_cpuUsedPercent;
    
    public Double m_gcOverheadPercent;
    
    public Double m_memoryUsedPercent;

    public String filePath;
    
    public Boolean m_fileCompressed;

    public Float m_fileSize;
    
    /**
     * The diagnostic type is fixed at creation here but can be replaced later through setDiagType.
     */
    public DeepdiveDiagnosticData(IDeepdiveDiagnosticData.DIAG_TYPE dumpType) {
    	this.dumpType = dumpType;
	}

    public Long getStartTime() {
        return m_startTime;
    }

    public void setStartTime(Long startTime) {
        m_startTime = startTime;
    }

    public Long getEndTime() {
        return m_endTime;
    }

    public void setEndTime(Long endTime) {
        m_endTime = endTime;
    }

    public String getCompressionAlgoUsed() {
        return m_compressionAlgoUsed;
    }

    public void setCompressionAlgoUsed(String compressionAlgoUsed) {
        m_compressionAlgoUsed = compressionAlgoUsed;
    }

    public long geUncompressedDataSize() {
        return m_uncompressedDataSize;
    }

    public void setUncompressedDataSize(long uncompressedDataSize) {
        m_uncompressedDataSize = uncompressedDataSize;
    }

    /**
     * Encodes the raw bytes as Base64 and measures the encoded text in megabytes of characters,
     * not bytes. Base64 grows data by about four thirds, so 3,145,728 raw bytes become 4,194,304
     * characters, which counts as 4.0 MB in the comparison. Returns an empty string when there is
     * no data or the encoded text is over the limit, logging a warning only in the latter case.
     */
    public String getData() {
    	if (m_data != null && m_data.length > 0) {
    		String data = StringUtil.toBase64String(m_data);
    	
			if (((data.length() / (1024.0f * 1024.0f)) <= DeepdiveConstants.PROFILER_COMPRESSED_DATA_SIZE_UPPER_LIMIT_MB)) {
				return data;
			}
			else {
				_logger.log(Level.WARNING, "Deepdive Flusher- Data size is above limit, it will not be sent to OMC");
			}
    	}
    	
		return "";
    }

    public void setData(String data){
        // Stores the string's bytes in the platform default charset; a null argument throws
        // NullPointerException.
        m_data = data.getBytes();
    }
    
    public Integer getChunkId() {
		return m_chunkId;
	}

	public void setChunkId(Integer chunkId) {
		m_chunkId = chunkId;
	}
    
    public Boolean getLastChunk() {
		return m_lastChunk;
	}

	public void setLastChunk(Boolean lastChunk) {
		if (lastChunk != null)
        m_lastChunk = lastChunk;
	}
	
	public Double getCpuUsedPercent() {
		return m_cpuUsedPercent;
	}

	public void setCpuUsedPercent(Double cpuUsedPercent) {
		m_cpuUsedPercent = cpuUsedPercent;
	}

	public Double getMemoryUsedPercent() {
		return m_memoryUsedPercent;
	}

	public void setMemoryUsedPercent(Double memoryUsedAvgPercent) {
		m_memoryUsedPercent = memoryUsedAvgPercent;
	}
	
	public Double getGcOverheadPercent() {
		return m_gcOverheadPercent;
	}

	public void setGcOverheadPercent(Double gcOverheadPercent) {
		m_gcOverheadPercent = gcOverheadPercent;
	}
	
	public int getNumberOfCpus() {
		return m_numberOfCpus;
	}

	public void setNumberOfCpus(int numberOfCpus) {
		m_numberOfCpus = numberOfCpus;
	}
    
    public Boolean getStatusUpdate() {
		return m_statusUpdate;
	}

	public void setStatusUpdate(Boolean m_statusUpdate) {
		this.m_statusUpdate = m_statusUpdate;
	}
	
	public String getStatus() {
		return m_status;
	}

	public void setStatus(String status) {
		this.m_status = status;
	}

	public String getAsIdKey() {
		return m_asIdKey;
	}

	public void setAsIdKey(String asIdKey) {
		this.m_asIdKey = asIdKey;
	}
	
	public String getProfilerLongKey() {
		return m_profilerLongKey;
	}

	public void setProfilerLongKey(String profilerIdKey) {
		this.m_profilerLongKey = profilerIdKey;
	}
	
	public String getGroupLongKey() {
		return m_groupLongKey;
	}

	public void setGroupLongKey(String groupIdKey) {
		this.m_groupLongKey = groupIdKey;
	}

	public IDeepdiveDiagnosticData.DIAG_TYPE getDiagType() {
		return dumpType == null ? IDeepdiveDiagnosticData.DIAG_TYPE.PROFILER : dumpType;
	}

	public void setDiagType(IDeepdiveDiagnosticData.DIAG_TYPE dumpType) {
		this.dumpType  = dumpType;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Float getFileSize() {
		return m_fileSize;
	}

	public void setFileSize(Float m_fileSize) {
		this.m_fileSize = m_fileSize;
	}

	/**
	 * Location is not kept: the getter always returns null and the setter discards its argument.
	 */
	public String getLocation() {
		return null;
	}

	public void setLocation(String location) {
	}

	public Boolean getFileCompressed() {
		return m_fileCompressed;
	}

	public void setFileCompressed(Boolean m_fileCompressed) {
		this.m_fileCompressed = m_fileCompressed;
	}

   
}
