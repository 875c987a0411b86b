/*
 * An abstract Model base that adds nothing to the interface.
 */
package eu.elsavel.database.impl;

import eu.elsavel.database.pojodb.Model;

public abstract class UsualDbModel implements Model
{}
