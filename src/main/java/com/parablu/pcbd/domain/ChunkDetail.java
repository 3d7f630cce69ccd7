package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * A CHUNK_DETAIL or CHUNK_DETAIL_<n> record; a referenceCount of 0 means no file uses the chunk.
 */
public class ChunkDetail {

	private ObjectId id;
	private String cloudChunkName;
	private int referenceCount;

	public ObjectId getId() {
		return id;
	}

	public String getCloudChunkName() {
		return cloudChunkName;
	}
}
