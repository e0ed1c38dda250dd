/*
 * Empty Jackson type: any JSON object reads into it, with every property dropped.
 */
package com.selvalix.family.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Command {
}
