/*
 * Moves one cloud's PG_INFO documents from the local DB to the main DB one at a time, stamping
 * each with the gateway name before saving it.
 */
package com.pg.service;

import org.bson.Document;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Moves the gateway's PG_INFO documents from its local DB into the main DB.
 */
public class CleanAndMovePGInfoService {

	private static final String PG_INFO = "PG_INFO";

	private MongoTemplate mainMongoTemplate;

	private MongoTemplate localMongoTemplate;

	public void setMainMongoTemplate(MongoTemplate mainMongoTemplate) {
		this.mainMongoTemplate = mainMongoTemplate;
	}

	public void setLocalMongoTemplate(MongoTemplate localMongoTemplate) {
		this.localMongoTemplate = localMongoTemplate;
	}

	public void getInfoFromLocalPGAndSaveToMainDB(String cloudName, String gatewayName) {
		for (Document pgInfo : localMongoTemplate.find(new Query(Criteria.where("cloudName").is(cloudName)), Document.class, PG_INFO)) {
			pgInfo.put("gatewayName", gatewayName);
			mainMongoTemplate.save(pgInfo, PG_INFO);
			// Removing only after the save means a crash between the two leaves a copy in both DBs
			// rather than in neither; save upserts by _id, so a rerun overwrites that copy.
			localMongoTemplate.remove(new Query(Criteria.where("_id").is(pgInfo.get("_id"))), PG_INFO);
		}
	}
}
