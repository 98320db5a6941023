package com.renreto.boombox.module.recom.collaborator;
