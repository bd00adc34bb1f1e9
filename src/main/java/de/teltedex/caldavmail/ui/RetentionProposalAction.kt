package de.teltedex.caldavmail.ui
